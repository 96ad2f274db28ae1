package eu.zaldevex.core;

import java.util.List;

import org.eclipse.jdt.core.dom.AbstractTypeDeclaration;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.TypeLiteral;

import eu.zaldevex.rules.api.AnnotationMatcher;

/**
 * Finds class literals handed to a logger factory that name another type than
 * the enclosing one.
 */
class TypeLiteralMatcher {

	private static final String GET_LOGGER = "getLogger"; //$NON-NLS-1$

	private static final List<String> LOGGER_FACTORIES = List.of("org.slf4j.LoggerFactory", //$NON-NLS-1$
			"org.apache.logging.log4j.LogManager"); //$NON-NLS-1$

	private TypeLiteralMatcher() {
		/*
		 * Not meant to be instantiated.
		 */
	}

	/**
	 * @return true when the literal is the only argument of a logger factory's
	 *         {@code getLogger} and names another type than the declaration
	 */
	static boolean isReplaceable(TypeLiteral literal, AbstractTypeDeclaration declaration, CompilationUnit astRoot) {
		if (literal.getLocationInParent() != MethodInvocation.ARGUMENTS_PROPERTY) {
			return false;
		}
		MethodInvocation invocation = (MethodInvocation) literal.getParent();
		if (!GET_LOGGER.equals(invocation.getName()
			.getIdentifier()) || invocation.arguments()
				.size() != 1) {
			return false;
		}
		IMethodBinding methodBinding = invocation.resolveMethodBinding();
		if (methodBinding == null
				|| !AnnotationMatcher.isContentOfTypes(methodBinding.getDeclaringClass(), LOGGER_FACTORIES)) {
			return false;
		}
		return TypeLiteralChecker.isForeignTypeLiteral(literal, declaration, astRoot);
	}
}
