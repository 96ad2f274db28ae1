package eu.zaldevex.core;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.MarkerAnnotation;
import org.eclipse.jdt.core.dom.MemberValuePair;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.Name;
import org.eclipse.jdt.core.dom.NormalAnnotation;
import org.eclipse.jdt.core.dom.rewrite.ASTRewrite;

import eu.zaldevex.rules.api.NodeUtils;
import eu.zaldevex.rules.api.AnnotationMatcher;

/**
 * Helper class with static utility methods for {@literal @}Test annotations
 *
 */
public class JUnitTestAnnotations {

	/**
	 * Only the JUnit 4 annotation is matched here.
	 */
	private static final String JUNIT4_TEST_ANNOTATION = "org.junit.Test"; //$NON-NLS-1$

	private JUnitTestAnnotations() {
		/*
		 * JUSTIFICATION : The constructor will hide the implicit public one
		 */
	}

	/**
	 * Looks for JUnit 4 test annotations with member value pairs
	 * 
	 * @return Returns the first such annotation in the method declaration, if
	 *         found. {@link Optional#empty()} otherwise.
	 */
	public static Optional<NormalAnnotation> findNormalTestAnnotation(MethodDeclaration methodDeclaration) {
		// Only annotations with named member value pairs are considered, so marker and
		// single-member forms never match.
		List<NormalAnnotation> annotations = NodeUtils.convertToTypedList(methodDeclaration.modifiers(),
				NormalAnnotation.class);
		for (NormalAnnotation normalAnnotation : annotations) {
			boolean checkIsSameType = AnnotationMatcher.isContentOfTypes(normalAnnotation.getTypeName()
				.resolveTypeBinding(), Arrays.asList(JUNIT4_TEST_ANNOTATION));
			if (checkIsSameType) {
				return Optional.of(normalAnnotation);
			}
		}
		return Optional.empty();
	}

	/**
	 * If the annotation has more than one member value pair, the given pair is
	 * removed. Otherwise, the annotation is converted to a marker annotation.
	 */
	public static void simplifyTestAnnotation(ASTRewrite astRewrite, NormalAnnotation normalAnnotation,
			MemberValuePair pair) {
		AST ast = astRewrite.getAST();
		// Example: @Test(expected = X.class, timeout = 10) keeps the timeout pair. @Test(expected
		// = X.class) becomes @Test.
		if (normalAnnotation.values()
			.size() > 1) {
			/*
			 * Just remove the expected value inside the Test annotation, keep
			 * everything else:
			 */
			astRewrite.remove(pair, null);

		} else {
			/*
			 * Replace the annotation by a marker test annotation:
			 */
			MarkerAnnotation markerAnnotation = ast.newMarkerAnnotation();
			// The type name is copied as written, so a qualified or simple @Test stays as it was.
			Name annotationTypeName = (Name) astRewrite.createCopyTarget(normalAnnotation.getTypeName());
			markerAnnotation.setTypeName(annotationTypeName);
			astRewrite.replace(normalAnnotation, markerAnnotation, null);
		}
	}

	@SuppressWarnings("javadoc")
	public static MemberValuePair findMemberValuePair(NormalAnnotation normalAnnotation, String expectedName) {
		List<MemberValuePair> memberValuePairs = NodeUtils.convertToTypedList(normalAnnotation.values(),
				MemberValuePair.class);
		for (MemberValuePair pair : memberValuePairs) {
			// Names are compared exactly, and the first match wins. The method returns null when
			// no pair has that name, so callers must check the result.
			if (expectedName.equals(pair.getName()
				.getIdentifier())) {
				return pair;
			}
		}
		return null;
	}
}
