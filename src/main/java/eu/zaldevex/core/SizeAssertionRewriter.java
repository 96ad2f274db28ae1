/*
 * Rewrites an AssertionCall whose actual is a size or length read into an assertion on the
 * underlying object. It also turns hasSize whose expected is such a read into hasSameSizeAs. Both
 * entry points first recognise the read: a no-argument size() on a Collection or Map, length() on
 * a String, or the length field of a primitive array. They then map the numeric matcher name
 * through one of three switch tables. Any shape or name not covered yields an empty Optional
 * rather than a partial rewrite.
 */
package eu.zaldevex.core;

import java.util.Optional;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.FieldAccess;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.QualifiedName;

import eu.zaldevex.rules.api.AnnotationMatcher;

/**
 * Static helpers for simplifying size/length comparisons:
 *
 * <ul>
 * <li>{@link #simplifyLength(AssertionCall)} simplifies length/size comparisons
 *     like {@code assertThat(x.length()).isZero()} or
 *     {@code assertThat(arr.length).isPositive()} into more specific matchers
 *     like {@code assertThat(x).isEmpty()} or
 *     {@code assertThat(arr).isNotEmpty()} respectively.</li>
 * <li>{@link #simplifyHasSameSize(AssertionCall)} simplifies
 *     {@code assertThat(list).hasSize(expected.size())} into
 *     {@code assertThat(list).hasSameSizeAs(expected)}.</li>
 * </ul>
 */
public class SizeAssertionRewriter {

	private static final String LENGTH_NAME = "length"; //$NON-NLS-1$
	private static final String SIZE_NAME = "size"; //$NON-NLS-1$

	private SizeAssertionRewriter() { //NOSONAR
		// static utility class
	}

	/**
	 * A method-invocation actual is tried only as size() or length() and never falls through to
	 * the array-length check. An unqualified call such as size() with no receiver is rejected,
	 * because there is no object to assert on.
	 */
	static Optional<AssertionCall> simplifyLength(AssertionCall assertion) {
		Expression actual = assertion.getActual();
		if (actual.getNodeType() == ASTNode.METHOD_INVOCATION) {
			MethodInvocation methodInvocation = (MethodInvocation) actual;
			Expression expression = methodInvocation.getExpression();
			if (expression == null) {
				return Optional.empty();
			}
			if (!isSizeOrLengthCall(expression, methodInvocation)) {
				return Optional.empty();
			}
			return mapLengthAssertion(assertion, expression);
		}

		// Otherwise actual must be x.length on a primitive array. For example,
		// assertThat(arr.length).isPositive() becomes isNotEmpty on arr.
		Expression expression = getLengthTarget(actual)
			.orElse(null);
		if (expression == null) {
			return Optional.empty();
		}
		return mapLengthAssertion(assertion, expression);
	}

	/**
	 * Two AST shapes carry .length: FieldAccess, as in this.arr.length or get().length, and
	 * QualifiedName, as in arr.length. The target is kept only when its type resolves to a
	 * primitive array, so length on any other type is ignored.
	 */
	private static Optional<Expression> getLengthTarget(Expression expression) {
		Expression target = null;
		if (expression.getNodeType() == ASTNode.FIELD_ACCESS) {
			FieldAccess fieldAccess = (FieldAccess) expression;
			if (fieldAccess.getName()
				.getIdentifier()
				.equals(LENGTH_NAME)) {
				target = fieldAccess.getExpression();
			}
		} else if (expression.getNodeType() == ASTNode.QUALIFIED_NAME) {
			QualifiedName qualifiedName = (QualifiedName) expression;

			if (qualifiedName.getName()
				.getIdentifier()
				.equals(LENGTH_NAME)) {
				target = qualifiedName.getQualifier();
			}
		}
		return Optional.ofNullable(target)
			.filter(t -> {
				ITypeBinding typeBinding = t.resolveTypeBinding();
				return typeBinding != null && TypePredicates.primitiveArrayTypes.test(typeBinding);
			});
	}

	/**
	 * With no expected value, sign-style matchers map to emptiness: isZero and isNotPositive
	 * become isEmpty, while isPositive and isNotZero become isNotEmpty.
	 */
	private static Optional<AssertionCall> mapLengthAssertion(AssertionCall assertion, Expression actual) {
		String matcherName = assertion.getMatcherName();
		Expression expected = assertion.getExpected()
			.orElse(null);
		if (expected == null) {
			return toEmptyMatcher(matcherName)
				.map(m -> new AssertionCall(actual, m));
		}

		// When isNullValue accepts the expected expression, only the four listed comparisons are
		// rewritten. Any other, such as isLessThan, yields empty instead of falling through to a
		// hasSize form.
		if (CallSpecSimplifier.isNullValue(expected)) {
			return toEmptyMatcherForSize(matcherName)
				.map(m -> new AssertionCall(actual, m));
		}

		// Otherwise the expected value is kept as the size argument. For example, list.size() with
		// isGreaterThanOrEqualTo(3) becomes hasSizeGreaterThanOrEqualTo(3) on list. isNotEqualTo
		// has no entry and yields empty.
		return toHasSizeMatcher(matcherName)
			.map(m -> new AssertionCall(actual, m, expected));
	}

	/**
	 * size counts only on a Collection or Map receiver, and length only on a String. Any
	 * arguments, an unresolved type or another name gives false.
	 */
	private static boolean isSizeOrLengthCall(Expression expression, MethodInvocation methodInvocation) {
		if (!methodInvocation.arguments()
			.isEmpty()) {
			return false;
		}
		ITypeBinding typeBinding = expression.resolveTypeBinding();
		if (typeBinding == null) {
			return false;
		}
		String methodName = methodInvocation.getName()
			.getIdentifier();
		if (methodName.equals(SIZE_NAME)) {
			return TypePredicates.isCollection(typeBinding) || TypePredicates.isMap(typeBinding);
		} else if (methodName.equals(LENGTH_NAME)
				&& AnnotationMatcher.isContentOfType(typeBinding, String.class.getName())) {
			return true;
		}
		return false;
	}

	private static Optional<String> toEmptyMatcher(String matcherName) {
		switch (matcherName) {
		case "isZero" -> { //$NON-NLS-1$
			return Optional.of("isEmpty"); //$NON-NLS-1$
		}
		case "isNotPositive" -> { //$NON-NLS-1$
			return Optional.of("isEmpty"); //$NON-NLS-1$
		}
		case "isPositive" -> { //$NON-NLS-1$
			return Optional.of("isNotEmpty"); //$NON-NLS-1$
		}
		case "isNotZero" -> { //$NON-NLS-1$
			return Optional.of("isNotEmpty"); //$NON-NLS-1$
		}
		default -> {
			return Optional.empty();
		}
		}
	}

	private static Optional<String> toEmptyMatcherForSize(String assertionName) {
		switch (assertionName) {
		case "isEqualTo" -> { //$NON-NLS-1$
			return Optional.of("isEmpty"); //$NON-NLS-1$
		}
		case "isNotEqualTo" -> { //$NON-NLS-1$
			return Optional.of("isNotEmpty"); //$NON-NLS-1$
		}
		case "isGreaterThan" -> { //$NON-NLS-1$
			return Optional.of("isNotEmpty"); //$NON-NLS-1$
		}
		case "isLessThanOrEqualTo" -> { //$NON-NLS-1$
			return Optional.of("isEmpty"); //$NON-NLS-1$
		}
		default -> {
			return Optional.empty();
		}
		}
	}

	private static Optional<String> toHasSizeMatcher(String assertionName) {
		switch (assertionName) {
		case "isEqualTo" -> { //$NON-NLS-1$
			return Optional.of("hasSize"); //$NON-NLS-1$
		}
		case "isGreaterThanOrEqualTo" -> { //$NON-NLS-1$
			return Optional.of("hasSizeGreaterThanOrEqualTo"); //$NON-NLS-1$
		}
		case "isGreaterThan" -> { //$NON-NLS-1$
			return Optional.of("hasSizeGreaterThan"); //$NON-NLS-1$
		}
		case "isLessThanOrEqualTo" -> { //$NON-NLS-1$
			return Optional.of("hasSizeLessThanOrEqualTo"); //$NON-NLS-1$
		}
		case "isLessThan" -> { //$NON-NLS-1$
			return Optional.of("hasSizeLessThan"); //$NON-NLS-1$
		}
		default -> {
			return Optional.empty();
		}
		}
	}

	/**
	 * Simplifies {@code assertThat(list).hasSize(expected.size())} into
	 * {@code assertThat(list).hasSameSizeAs(expected)}.
	 */
	static Optional<AssertionCall> simplifyHasSameSize(AssertionCall assertion) {
		String matcherName = assertion.getMatcherName();
		if (!matcherName.equals("hasSize")) { //$NON-NLS-1$
			return Optional.empty();
		}
		Expression expected = assertion.getExpected()
			.orElse(null);
		if (expected == null) {
			return Optional.empty();
		}
		Expression actual = assertion.getActual();
		if (expected.getNodeType() == ASTNode.METHOD_INVOCATION) {
			MethodInvocation methodInvocation = (MethodInvocation) expected;
			Expression expression = methodInvocation.getExpression();
			if (expression == null) {
				return Optional.empty();
			}

			// The size/length check is made against actual's type, using the name from the
			// expected invocation. The expected receiver is then checked only for type
			// compatibility with actual.
			if (!isSizeOrLengthCall(actual, methodInvocation)) {
				return Optional.empty();
			}
			if (!AnnotationMatcher.areCompatibleTypes(actual.resolveTypeBinding(), expression.resolveTypeBinding())) {
				return Optional.empty();
			}
			return Optional.of(new AssertionCall(actual, "hasSameSizeAs", expression)); //$NON-NLS-1$
		} else {
			// A non-invocation expected must be the length of a primitive array, so
			// hasSize(other.length) becomes hasSameSizeAs(other) when the types are compatible.
			Expression expression = getLengthTarget(expected)
				.orElse(null);
			if (expression == null) {
				return Optional.empty();
			}
			if (!AnnotationMatcher.areCompatibleTypes(actual.resolveTypeBinding(), expression.resolveTypeBinding())) {
				return Optional.empty();
			}
			return Optional.of(new AssertionCall(actual, "hasSameSizeAs", expression)); //$NON-NLS-1$

		}
	}

}
