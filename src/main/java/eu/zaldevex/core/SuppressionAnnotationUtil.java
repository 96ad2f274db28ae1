package eu.zaldevex.core;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.jdt.core.dom.Annotation;
import org.eclipse.jdt.core.dom.BodyDeclaration;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;

/**
 * Helper class to find suppression annotation.
 */
public class SuppressionAnnotationUtil {

	/**
	 * Only the fully qualified names are matched, against the resolved binding. The value given to
	 * SuppressWarnings is not checked, so any such annotation counts.
	 */
	private static final List<String> suppressionAnnotationNames = Collections
		.unmodifiableList(Arrays.asList(Deprecated.class.getName(), SuppressWarnings.class.getName()));

	private SuppressionAnnotationUtil() {
	}

	/**
	 * 
	 * @param fieldDeclaration
	 *            to be checked for suppression annotations.
	 * @return true if the field declaration is suppressed with {@link Deprecated} or
	 *         {@link SuppressWarnings(String)} annotations.
	 */
	public static boolean isFieldSuppressed(FieldDeclaration fieldDeclaration) {
		List<Annotation> annotations = getAnnotations(fieldDeclaration);
		return containsSuppressingAnnotation(annotations);
	}

	/**
	 * 
	 * @param methodDeclaration
	 *            to be checked for suppression annotations.
	 * @return true if the method or its arguments are suppressed with
	 *         {@link Deprecated} or {@link SuppressWarnings(String)} annotations.
	 */
	public static boolean isMethodSuppressed(MethodDeclaration methodDeclaration) {
		List<Annotation> methodAnnotations = getAnnotations(methodDeclaration);
		if (containsSuppressingAnnotation(methodAnnotations)) {
			return true;
		}

		// An annotation on any single parameter is enough to treat the whole method as suppressed.
		List<SingleVariableDeclaration> arguments = eu.zaldevex.rules.api.NodeUtils.convertToTypedList(methodDeclaration.parameters(),
				SingleVariableDeclaration.class);
		for (SingleVariableDeclaration svd : arguments) {
			List<Annotation> argumentAnnotations = eu.zaldevex.rules.api.NodeUtils.convertToTypedList(svd.modifiers(), Annotation.class);
			if (containsSuppressingAnnotation(argumentAnnotations)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Works for any body declaration, not only fields; only annotations are taken from the
	 * modifiers.
	 */
	private static List<Annotation> getAnnotations(BodyDeclaration bodyDeclaration) {
		return eu.zaldevex.rules.api.NodeUtils.convertToTypedList(bodyDeclaration.modifiers(), Annotation.class);
	}

	public static boolean containsSuppressingAnnotation(List<Annotation> annotations) {
		for (Annotation annotation : annotations) {
			ITypeBinding annotationTypeBinding = annotation.resolveTypeBinding();
			// isNotContentOfTypes returns false when the binding is one of the listed types, so
			// that case means a suppressing annotation was found.
			if (!eu.zaldevex.rules.api.AnnotationMatcher.isNotContentOfTypes(annotationTypeBinding, suppressionAnnotationNames)) {
				return true;
			}
		}
		return false;
	}
}
