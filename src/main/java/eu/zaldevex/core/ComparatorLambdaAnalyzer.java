/*
 * Decides whether a lambda whose target type is Comparator can be replaced by a factory call on
 * Comparator. Its result is a ComparatorLambdaMatch for ComparatorLambdaRewriter to use. analyze
 * checks the lambda's shape in order: its target type, any enclosing cast, its parameters, and its
 * expression body. That body must be a compareTo call, which isCompareToCall verifies.
 * matchComparison then accepts two forms: the bare parameters compared directly, or the same
 * no-argument method called on each. Each match records whether the parameters appear swapped,
 * which the rewriter turns into reverse ordering.
 */
package eu.zaldevex.core;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.CastExpression;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.LambdaExpression;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.ParameterizedType;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.VariableDeclaration;

import eu.zaldevex.rules.api.AnnotationMatcher;
import eu.zaldevex.rules.api.NodeUtils;

public class ComparatorLambdaAnalyzer {

	/**
	 * Returns empty at the first check that fails, so callers only get a match for lambdas shaped
	 * like (a, b) -> a.compareTo(b) or (a, b) -> a.getX().compareTo(b.getX()). Either form may
	 * have its parameters swapped.
	 */
	@SuppressWarnings("unchecked")
	Optional<ComparatorLambdaMatch> analyze(LambdaExpression node) {

		boolean isComparatorType = AnnotationMatcher.isContentOfType(node.resolveTypeBinding(),
				ComparatorLambdaRewriter.comparatorClassName);
		if (!isComparatorType) {
			return Optional.empty();
		}

		CastExpression cast = null;
		// Parentheses are skipped first, so a cast written as (Comparator<Foo>) ((a, b) -> ...) is
		// still found as the direct parent.
		ASTNode parent = NodeUtils.getOutermostParenthesized(node);
		if (parent.getLocationInParent() == CastExpression.EXPRESSION_PROPERTY) {
			// The cast is kept so the rewriter can take an explicit type argument from it when the
			// parameter type cannot be used.
			cast = (CastExpression) parent.getParent();
			if (hasWildcardCast(cast)) {
				/*
				 * If cast contains wildcards, we can't be sure that all
				 * comparators are of this type!
				 */
				return Optional.empty();
			}
		}

		// A Comparator lambda has exactly two parameters, so indexes 0 and 1 both exist once the
		// target-type check has passed.
		List<VariableDeclaration> parameters = NodeUtils.convertToTypedList(node.parameters(), VariableDeclaration.class);

		if (parameters.get(0)
			.resolveBinding()
			.getType()
			.isWildcardType()) {
			// if param1 generic type</?>
			return Optional.empty();
		}

		VariableDeclaration param1 = parameters.get(0);
		VariableDeclaration param2 = parameters.get(1);

		// Only expression bodies pass; a block body such as { return a.compareTo(b); } is a BLOCK
		// node and is rejected here.
		if (node.getBody()
			.getNodeType() != ASTNode.METHOD_INVOCATION) {
			return Optional.empty();
		}

		MethodInvocation body = (MethodInvocation) node.getBody();
		if (!isCompareToCall(body)) {
			return Optional.empty();
		}

		// The cast is attached only to a successful match, and it stays null when the lambda was
		// not cast.
		Optional<ComparatorLambdaMatch> m = matchComparison(param1, param2, body);

		if (m.isPresent()) {
			m.get()
				.setCast(cast);
		}

		return m;
	}

	Optional<ComparatorLambdaMatch> matchComparison(VariableDeclaration param1, VariableDeclaration param2,
			MethodInvocation comparison) {

		// The receiver of compareTo; an unqualified compareTo(b) call has no receiver and cannot
		// name a parameter.
		Expression left = comparison.getExpression();
		if (left == null) {
			return Optional.empty();
		}

		// isCompareToCall already required exactly one parameter, so index 0 is the single
		// argument.
		Expression right = NodeUtils.convertToTypedList(comparison.arguments(), Expression.class)
			.get(0);

		// support both <arg1>.compareTo(<arg2>) and
		// <arg1>.getXXX().compareTo(<arg2>.getXXX())
		if (left.getNodeType() == ASTNode.SIMPLE_NAME && right.getNodeType() == ASTNode.SIMPLE_NAME) {

			String leftName = ((SimpleName) left).getIdentifier();
			String rightName = ((SimpleName) right).getIdentifier();
			return matchParameterNames(param1, param2, leftName, rightName);

		} else if (left.getNodeType() == ASTNode.METHOD_INVOCATION && right.getNodeType() == ASTNode.METHOD_INVOCATION) {
			MethodInvocation leftCall = (MethodInvocation) left;
			MethodInvocation rightCall = (MethodInvocation) right;

			return matchMethodCalls(param1, param2, leftCall, rightCall);
		} else {
			return Optional.empty();
		}
	}

	/**
	 * Compares the identifiers on each side of compareTo with the lambda's parameter names. For
	 * (x, y) -> y.compareTo(x), leftName is y and rightName is x, which matches the second branch
	 * and gives reversed = true. If one parameter is used on both sides, or a name from outside
	 * the lambda appears, neither branch matches and the result is empty.
	 */
	private Optional<ComparatorLambdaMatch> matchParameterNames(VariableDeclaration param1,
			VariableDeclaration param2, String leftName, String rightName) {
		String p1Name = param1.getName()
			.getIdentifier();
		String p2Name = param2.getName()
			.getIdentifier();
		if (p1Name.equals(leftName) && p2Name.equals(rightName)) {
			return Optional.of(new ComparatorLambdaMatch(param1, false));
		} else if (p1Name.equals(rightName) && p2Name.equals(leftName)) {
			return Optional.of(new ComparatorLambdaMatch(param1, true));
		} else {
			return Optional.empty();
		}
	}

	@SuppressWarnings("nls")
	private boolean haveSameNoArgName(MethodInvocation left, MethodInvocation right) {
		// Differing names reject the pair before any binding is resolved.
		String leftName = left.getName()
			.getIdentifier();
		String rightName = right.getName()
			.getIdentifier();
		if (!leftName.equals(rightName)) {
			return false;
		}

		// Only calls with no parameters, such as getName(), count as key extractors. The same name
		// called with arguments, or unresolved, does not match.
		if (left.resolveMethodBinding() == null || right.resolveMethodBinding() == null
				|| left.resolveMethodBinding()
					.getParameterTypes().length != 0
				|| right.resolveMethodBinding()
					.getParameterTypes().length != 0) {
			return false;
		}

		return true;
	}

	/**
	 * Accepts only calls whose receivers are bare names, so a.getB().getC() is rejected. As in
	 * matchParameterNames, it decides the order from which parameter is the receiver of the left
	 * call. The left call's binding becomes the extractor, which is valid because
	 * haveSameNoArgName has already required both calls to share a name and take no arguments.
	 */
	private Optional<ComparatorLambdaMatch> matchMethodCalls(VariableDeclaration param1,
			VariableDeclaration param2, MethodInvocation leftCall, MethodInvocation rightCall) {

		if (!haveSameNoArgName(leftCall, rightCall)) {
			return Optional.empty();
		}

		Expression leftArgument = leftCall.getExpression();
		if (leftArgument == null || leftArgument.getNodeType() != ASTNode.SIMPLE_NAME) {
			return Optional.empty();
		}

		Expression rightArgument = rightCall.getExpression();
		if (rightArgument == null || rightArgument.getNodeType() != ASTNode.SIMPLE_NAME) {
			return Optional.empty();
		}

		String leftArgumentName = ((SimpleName) leftArgument).getIdentifier();
		String rightArgumentName = ((SimpleName) rightArgument).getIdentifier();

		String p1Name = param1.getName()
			.getIdentifier();
		String p2Name = param2.getName()
			.getIdentifier();

		IMethodBinding extractorBinding = leftCall.resolveMethodBinding();
		if (extractorBinding == null) {
			return Optional.empty();
		}

		// (a, b) -> a.getAge().compareTo(b.getAge()) lands here with reversed = false;
		// b.getAge().compareTo(a.getAge()) takes the next branch.
		if (p1Name.equals(leftArgumentName) && p2Name.equals(rightArgumentName)) {
			return Optional.of(new ComparatorLambdaMatch(param1, extractorBinding, false));

		} else if (p1Name.equals(rightArgumentName) && p2Name.equals(leftArgumentName)) {
			return Optional.of(new ComparatorLambdaMatch(param1, extractorBinding, true));

		} else {
			return Optional.empty();
		}

	}

	/**
	 * Requires a resolved method named compareTo with one parameter, declared on a Comparable
	 * type. The parameter type must also be Comparable. For String.compareTo(String), both the
	 * declaring class and the parameter are String, so it passes.
	 */
	private boolean isCompareToCall(MethodInvocation methodInvocation) {
		IMethodBinding method = methodInvocation.resolveMethodBinding();
		if (method == null) {
			return false;
		}

		if (!method.getName()
			.equals("compareTo")) { //$NON-NLS-1$
			return false;
		}

		ITypeBinding[] parameterTypes = method.getParameterTypes();
		if (parameterTypes.length != 1) {
			return false;
		}

		if (!isComparableType(method.getDeclaringClass())) {
			return false;
		}

		ITypeBinding parameterBinding = parameterTypes[0];
		// A captured wildcard has no useful type of its own, so the bound of the wildcard it came
		// from is checked instead.
		if (parameterBinding.isCapture()) {
			parameterBinding = parameterBinding.getWildcard()
				.getBound();
		}

		return isComparableType(parameterBinding);
	}

	/**
	 * Accepts a type if either AnnotationMatcher check recognises Comparable, the direct content
	 * check or the bound-based match.
	 */
	private boolean isComparableType(ITypeBinding type) {
		boolean comparableDirectly = AnnotationMatcher.isContentOfType(type,
				ComparatorLambdaRewriter.comparableClassName);
		boolean comparableWithBounds = AnnotationMatcher.matchesAnyType(type,
				Collections.singletonList(ComparatorLambdaRewriter.comparableClassName));
		if (!(comparableDirectly || comparableWithBounds)) {
			return false;
		}
		return true;
	}

	/**
	 * Only a cast with exactly one type argument is inspected: (Comparator<?>) counts as a
	 * wildcard cast, while raw (Comparator) and (Comparator<Foo>) do not.
	 */
	@SuppressWarnings("unchecked")
	private boolean hasWildcardCast(CastExpression cast) {
		Type existingCast = cast.getType();
		if (existingCast.isParameterizedType()) {
			List<Type> candidates = NodeUtils.convertToTypedList((((ParameterizedType) existingCast).typeArguments()),
					Type.class);
			if (candidates.size() == 1) {
				return candidates.get(0)
					.isWildcardType();
			}
		}
		return false;
	}


}
