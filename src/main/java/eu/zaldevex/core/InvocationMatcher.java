package eu.zaldevex.core;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.MethodInvocation;

import eu.zaldevex.rules.api.NodeUtils;
import eu.zaldevex.rules.api.AnnotationMatcher;

/**
 * An instance of this class represents a map of methods that can be replaced with specialized AssertJ assertion methods.
 * This class also contains information about which type it is applicable to.
 *
 */
class InvocationMatcher {
	/**
	 * Used only by isBoxedPrimitiveComparison. A receiver that is a subtype of Number, compared
	 * with a primitive argument, is handled specially.
	 */
	private static final List<String> NUMBER_TYPES = Collections.singletonList(Number.class.getName());
	private static final List<String> PRIMITIVE_TYPES = Collections.unmodifiableList(
			Arrays.asList("byte", "short", "int", "long", "float", "double")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$

	private final Map<String, String> methodMappings;
	private final Map<String, String> negatedMethodMappings;
	private final Predicate<ITypeBinding> typeTest;

	/**
	 * Instantiates a matcher with the given type and method definitions.
	 * 
	 * @param typeTest       decides to which types this matcher is applicable
	 * @param methods        the methods that can be replaced
	 * @param negatedMethods the methods that can be replaced when enclosed in a not expression
	 */
	InvocationMatcher(Predicate<ITypeBinding> typeTest, Map<String, String> methods, Map<String, String> negatedMethods) {
		this.typeTest = typeTest;
		// unmodifiableMap returns a view, so callers must not change the passed maps after
		// construction.
		this.methodMappings = Collections.unmodifiableMap(methods);
		this.negatedMethodMappings = Collections.unmodifiableMap(negatedMethods);
	}

	/**
	 * Attempt to match the given method to one of the methods of this instance.
	 * 
	 * @param matcherName    the name of the matcher that encloses the given method,
	 *                       if any
	 * @param actual         the existing actual expression
	 * @param invocation     the method invocation
	 * @param receiverType   the type that the method belongs to
	 * @param methodBinding  the binding information of the method
	 * @return an Optional containing an AssertionCall instance, if a matching method was found, otherwise an empty Optional
	 */
	Optional<AssertionCall> match(String matcherName, Expression actual, MethodInvocation invocation,
			ITypeBinding receiverType, IMethodBinding methodBinding) {

		// This runs first so that rejected Path overloads never reach the mapping lookup.
		if (!isApplicablePathCheck(receiverType, methodBinding)) {
			return Optional.empty();
		}
		List<Expression> arguments = NodeUtils.convertToTypedList(invocation.arguments(), Expression.class);
		// AssertionCall carries at most one expected value, so calls with more arguments are never
		// mapped.
		if (arguments.size() > 1) {
			return Optional.empty();
		}
		String methodName = invocation.getName()
			.getIdentifier();
		// equals is handled before the mapping lookup. Matchers with empty maps therefore still
		// rewrite equals.
		if (methodName.equals("equals")) { //$NON-NLS-1$
			return matchEquals(matcherName, actual, arguments, receiverType, methodBinding);
		}
		String assertion = null;
		// Only isFalse selects the negated mapping. Every other matcher name uses the plain
		// mapping.
		if (matcherName.equals("isFalse")) { //$NON-NLS-1$
			assertion = negatedMethodMappings.get(methodName);
		} else {
			assertion = methodMappings.get(methodName);
		}

		if (assertion != null) {
			if (arguments.isEmpty()) {
				return Optional.of(new AssertionCall(actual, assertion));
			}
			return Optional.of(new AssertionCall(actual, assertion, arguments.get(0)));
		}
		return Optional.empty();
	}

	/**
	 * Returns false only for startsWith or endsWith on a Path receiver whose declared signature is
	 * not a single Path parameter. Every other call passes.
	 */
	private boolean isApplicablePathCheck(ITypeBinding receiverType, IMethodBinding methodBinding) {
		String methodName = methodBinding.getName();
		if (!(methodName.equals("startsWith") || methodName.equals("endsWith"))) { //$NON-NLS-1$ //$NON-NLS-2$
			return true;
		}

		/*
		 * On a Path receiver, only startsWith and endsWith taking a single Path
		 * parameter are replaced; the other overloads are left as they are.
		 */
		if (!AnnotationMatcher.isContentOfType(receiverType, Path.class.getName())) {
			return true;
		}
		ITypeBinding[] parameterTypes = methodBinding.getMethodDeclaration()
			.getParameterTypes();
		return parameterTypes.length == 1 && AnnotationMatcher.isContentOfType(parameterTypes[0], Path.class.getName());
	}

	private Optional<AssertionCall> matchEquals(String matcherName, Expression actual, List<Expression> arguments,
			ITypeBinding receiverType, IMethodBinding methodBinding) {
		// Only the equals(Object) signature qualifies. An overload such as equals(Foo) is left
		// unchanged.
		if (!takesSingleObject(methodBinding)) {
			return Optional.empty();
		}
		if (arguments.size() != 1) {
			return Optional.empty();
		}
		Expression expression = arguments.get(0);
		// x.equals(null) asserted true is left as it is. Under isFalse, a null literal is still
		// rewritten to isNotEqualTo(null).
		if (matcherName.equals("isTrue") //$NON-NLS-1$
				&& expression.getNodeType() == ASTNode.NULL_LITERAL) {
			return Optional.empty();
		}
		ITypeBinding argType = expression.resolveTypeBinding();
		if (argType == null) {
			return Optional.empty();
		}
		// For example, Long l compared with l.equals(5) boxes 5 to Integer, so the call returns
		// false. A rewritten assertion might not keep that result, so such pairs are skipped.
		if (isBoxedPrimitiveComparison(receiverType, argType)) {
			return Optional.empty();
		}

		String assertion;
		// equals on an array compares references, so isSameAs keeps that meaning. isEqualTo in
		// AssertJ compares array contents.
		if (TypePredicates.primitiveArrayTypes.test(receiverType)) {
			if (matcherName.equals("isFalse")) { //$NON-NLS-1$
				assertion = "isNotSameAs"; //$NON-NLS-1$
			} else {
				assertion = "isSameAs"; //$NON-NLS-1$
			}
		} else {
			if (matcherName.equals("isFalse")) { //$NON-NLS-1$
				assertion = "isNotEqualTo"; //$NON-NLS-1$
			} else {
				assertion = "isEqualTo"; //$NON-NLS-1$
			}
		}
		return Optional.of(new AssertionCall(actual, assertion, expression));
	}

	private boolean isBoxedPrimitiveComparison(ITypeBinding receiverType, ITypeBinding argType) {
		if (!AnnotationMatcher.isContentOfTypes(argType, PRIMITIVE_TYPES)) {
			return false;
		}
		if (!AnnotationMatcher.matchesAnyType(receiverType, NUMBER_TYPES)) {
			return false;
		}
		return !AnnotationMatcher.sameTypes(new ITypeBinding[] { receiverType }, new ITypeBinding[] { argType });
	}

	private static boolean takesSingleObject(IMethodBinding methodBinding) {
		ITypeBinding[] parameterTypes = methodBinding.getMethodDeclaration()
			.getParameterTypes();
		if (parameterTypes.length != 1) {
			return false;
		}
		return AnnotationMatcher.isContentOfType(parameterTypes[0], Object.class.getName());
	}

	boolean isReceiverType(ITypeBinding receiverType) {
		return typeTest.test(receiverType);
	}
}
