/*
 * Maps the modifier flags of a class, field or method declaration to a visibility level and to
 * on/off settings keyed by kind and visibility, and detects annotations other than Deprecated and
 * SuppressWarnings. Visibility is tested in the order private, protected, public. Package-private
 * is the fallback when none of these flags is set. The settings lookups test public first instead,
 * which gives the same answer because a valid declaration carries at most one of these flags. Keys
 * combine visibility and kind, for example "protected-fields", and an absent key counts as
 * disabled.
 */
package eu.zaldevex.core;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.Annotation;
import org.eclipse.jdt.core.dom.BodyDeclaration;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.Modifier;

import eu.zaldevex.rules.api.AnnotationMatcher;
import eu.zaldevex.rules.api.NodeUtils;

public class DeclarationUtils {

	private DeclarationUtils() {
		// Helper Class
	}

	/**
	 * A declaration with no access keyword, such as a plain field "int count;", falls through all
	 * three tests and is package-private.
	 */
	public static AccessModifier getVisibility(BodyDeclaration bodyDeclaration) {
		int modifiers = bodyDeclaration.getModifiers();
		if (Modifier.isPrivate(modifiers)) {
			return AccessModifier.PRIVATE;
		}
		if (Modifier.isProtected(modifiers)) {
			return AccessModifier.PROTECTED;
		}
		if (Modifier.isPublic(modifiers)) {
			return AccessModifier.PUBLIC;
		}
		return AccessModifier.PACKAGE_PRIVATE;
	}

	/**
	 * Dispatches on node type to the class, field or method settings. Any other body declaration,
	 * such as an enum, annotation type, initializer or enum constant, is never enabled. For
	 * example, with settings {private-methods=true} a private method yields true, while the same
	 * map gives false for a private field.
	 */
	public static boolean isCheckEnabled(BodyDeclaration bodyDeclaration, Map<String, Boolean> settings) {
		int modifiers = bodyDeclaration.getModifiers();
		switch (bodyDeclaration.getNodeType()) {
		case ASTNode.TYPE_DECLARATION:
			return isClassCheckEnabled(settings, modifiers);
		case ASTNode.FIELD_DECLARATION:
			return isFieldCheckEnabled(settings, modifiers);
		case ASTNode.METHOD_DECLARATION:
			return isMethodCheckEnabled(settings, modifiers);

		}
		return false;
	}

	private static boolean isClassCheckEnabled(Map<String, Boolean> settings, int modifiers) {
		if (Modifier.isPublic(modifiers)) {
			return settings.getOrDefault("public-classes", false); //$NON-NLS-1$
		} else if (Modifier.isProtected(modifiers)) {
			return settings.getOrDefault("protected-classes", false); //$NON-NLS-1$
		} else if (Modifier.isPrivate(modifiers)) {
			return settings.getOrDefault("private-classes", false); //$NON-NLS-1$
		} else {
			return settings.getOrDefault("package-private-classes", false); //$NON-NLS-1$
		}
	}

	private static boolean isFieldCheckEnabled(Map<String, Boolean> settings, int modifiers) {
		if (Modifier.isPublic(modifiers)) {
			return settings.getOrDefault("public-fields", false); //$NON-NLS-1$
		} else if (Modifier.isProtected(modifiers)) {
			return settings.getOrDefault("protected-fields", false); //$NON-NLS-1$
		} else if (Modifier.isPrivate(modifiers)) {
			return settings.getOrDefault("private-fields", false); //$NON-NLS-1$
		} else {
			return settings.getOrDefault("package-private-fields", false); //$NON-NLS-1$
		}
	}

	private static boolean isMethodCheckEnabled(Map<String, Boolean> settings, int modifiers) {
		if (Modifier.isPublic(modifiers)) {
			return settings.getOrDefault("public-methods", false); //$NON-NLS-1$
		} else if (Modifier.isProtected(modifiers)) {
			return settings.getOrDefault("protected-methods", false); //$NON-NLS-1$
		} else if (Modifier.isPrivate(modifiers)) {
			return settings.getOrDefault("private-methods", false); //$NON-NLS-1$
		} else {
			return settings.getOrDefault("package-private-methods", false); //$NON-NLS-1$
		}
	}

	public static boolean hasOtherAnnotation(BodyDeclaration bodyDeclaration) {
		List<Annotation> modifiers = NodeUtils.convertToTypedList(bodyDeclaration.modifiers(),
				Annotation.class);
		for (Annotation modifier : modifiers) {
			ITypeBinding typeBinding = modifier.resolveTypeBinding();
			if (AnnotationMatcher.isContentOfTypes(typeBinding,
					Arrays.asList(Deprecated.class.getName(), SuppressWarnings.class.getName()))) {
				continue;
			}
			return true;
		}
		return false;
	}
}
