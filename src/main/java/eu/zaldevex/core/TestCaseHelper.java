package eu.zaldevex.core;

import java.util.Collections;
import java.util.Optional;

import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.PrimitiveType;
import org.eclipse.jdt.core.dom.SimpleType;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.TypeDeclaration;

import eu.zaldevex.rules.api.AnnotationMatcher;

/**
 * Checks for JUnit 3 test classes, which extend junit.framework.TestCase, and
 * their test method shape.
 */
class TestCaseHelper {

	private static final String TEST_CASE = "junit.framework.TestCase"; //$NON-NLS-1$

	private TestCaseHelper() {
	}

	/**
	 * @return the superclass type when it is a {@link SimpleType}, else empty
	 */
	static Optional<SimpleType> findSuperType(TypeDeclaration type) {
		Type superclassType = type.getSuperclassType();
		if (superclassType instanceof SimpleType simpleType) {
			return Optional.of(simpleType);
		}
		return Optional.empty();
	}

	/**
	 * @return whether the type is junit.framework.TestCase or a subtype of it
	 */
	static boolean isTestCaseType(TypeDeclaration type) {
		return AnnotationMatcher.matchesAnyType(type.resolveBinding(), Collections.singletonList(TEST_CASE));
	}

	/**
	 * @return whether the method is public, not static, returns void and takes no
	 *         parameters
	 */
	static boolean isTestMethodCandidate(MethodDeclaration method) {
		int modifiers = method.getModifiers();
		Type returnType = method.getReturnType2();
		return Modifier.isPublic(modifiers) && !Modifier.isStatic(modifiers) && returnType != null
				&& returnType.isPrimitiveType()
				&& ((PrimitiveType) returnType).getPrimitiveTypeCode() == PrimitiveType.VOID
				&& method.parameters()
					.isEmpty();
	}
}
