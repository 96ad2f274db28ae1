/*
 * Finds statements where one call is chained on another call that takes a single argument, in the
 * shape a(x).b(y), and rewrites the outer call. matchChain turns the pair into an AssertionCall
 * with target x, name b and optional argument y. visit then passes that spec through a row of
 * steps that each return an Optional and fall back to their input when empty. A type result from
 * ChainResolver is written as isInstanceOf(Type.class); otherwise the final spec is rebuilt as a
 * new chain. Every change goes through the inherited astRewrite, which copies nodes from the
 * original tree instead of moving them.
 */
package eu.zaldevex.core;

import java.util.List;
import java.util.Optional;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ExpressionStatement;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.SimpleType;
import org.eclipse.jdt.core.dom.StructuralPropertyDescriptor;
import org.eclipse.jdt.core.dom.TypeLiteral;

import eu.zaldevex.rules.api.AbstractASTRuleVisitor;
import eu.zaldevex.rules.api.NodeUtils;

/**
 * Rewrites chained assertion invocations:
 * 
 * <ul>
 * <li>Simplify the assertions</li>
 * <li>Change type assertions to isInstanceOf()</li>
 * <li>Remove redundant invocations</li>
 * </ul>
 *
 */
public class ChainedCallRewriter extends AbstractASTRuleVisitor {

	/**
	 * Returns true on every path, so invocations nested inside this statement are still visited.
	 */
	@Override
	public boolean visit(MethodInvocation invocation) {

		MatchedInvocation matched = matchChain(invocation).orElse(null);
		if (matched == null) {
			return true;
		}

		MethodInvocation chained = matched.getInvocation();
		AssertionCall callSpec = matched.getCallSpec();

		AssertionCall simplified = CallSpecSimplifier.simplifyCallSpec(callSpec)
			.orElse(callSpec);

		ChainResolver resolver = new ChainResolver();
		resolver.add(simplified);

		// type assertion?
		ExpressionWithType expressionWithType = resolver.findExpressionWithType()
			.orElse(null);
		// A type assertion takes precedence: once it is rewritten as isInstanceOf, the redundancy
		// and size steps are skipped.
		if (expressionWithType != null) {
			rewriteAsInstanceOf(chained, invocation, expressionWithType);
			return true;
		}

		// remove redundant invocations
		AssertionCall withoutRedundantInvocations = resolver.findCallSpec()
			.orElse(simplified);

		// simplify size assertions
		AssertionCall simplifiedSizeAssertions = SizeAssertionRewriter.simplifyLength(withoutRedundantInvocations)
			.orElse(withoutRedundantInvocations);
		simplifiedSizeAssertions = SizeAssertionRewriter.simplifyHasSameSize(simplifiedSizeAssertions)
			.orElse(simplifiedSizeAssertions);
		simplifiedSizeAssertions = CallSpecSimplifier.normalizeCallSpec(simplifiedSizeAssertions)
			.orElse(simplifiedSizeAssertions);

		// This is a reference comparison. Each orElse hands back its own input when its step finds
		// nothing, so the statement is rewritten only when at least one step returned a value; a
		// new but equal spec still triggers a rewrite.
		if (simplifiedSizeAssertions != matched.getCallSpec()) {
			rewriteWithCallSpec(chained, invocation, simplifiedSizeAssertions);

		}
		return true;
	}

	/**
	 * Matches {@code invocation} statements which are chained on a preceding
	 * method invocation.
	 */
	static Optional<MatchedInvocation> matchChain(MethodInvocation invocation) {
		StructuralPropertyDescriptor locationInParent = invocation.getLocationInParent();
		// Only a call used as a whole statement qualifies; a chain nested in an argument,
		// assignment or return is skipped.
		if (locationInParent != ExpressionStatement.EXPRESSION_PROPERTY) {
			return Optional.empty();
		}

		List<Expression> arguments = NodeUtils.convertToTypedList(invocation.arguments(), Expression.class);
		// The outer call may have zero or one argument, and that argument becomes the optional
		// argument of the spec.
		if (arguments.size() > 1) {
			return Optional.empty();
		}

		Expression expression = invocation.getExpression();
		if (expression == null || expression.getNodeType() != ASTNode.METHOD_INVOCATION) {
			return Optional.empty();
		}
		MethodInvocation innerInvocation = (MethodInvocation) expression;

		Expression innerReceiver = NodeUtils.findSingleArgument(innerInvocation)
			.orElse(null);
		if (innerReceiver == null) {
			return Optional.empty();
		}

		if (!ChainRules.isChainableName(innerInvocation.getName()
			.getIdentifier())) {
			return Optional.empty();
		}

		// A binding that cannot be resolved rules the chain out before the declaring class is
		// checked.
		IMethodBinding binding = innerInvocation.resolveMethodBinding();
		if (binding == null) {
			return Optional.empty();
		}
		if (!ChainRules.isChainableType(binding.getDeclaringClass())) {
			return Optional.empty();
		}

		AssertionCall callSpec;
		String identifier = invocation.getName()
			.getIdentifier();
		if (arguments.isEmpty()) {
			callSpec = new AssertionCall(innerReceiver, identifier);
		} else {
			callSpec = new AssertionCall(innerReceiver, identifier, arguments.get(0));
		}

		// The inner invocation is kept so the rewrite can rebuild its name and receiver. For
		// a(x).b(y), the spec holds x, b and y.
		return Optional.of(new MatchedInvocation(innerInvocation, callSpec));
	}

	/**
	 * Rewrites the {@code outer} method invocation as an
	 * {@code isInstanceOf(Type.class)} check chained on the {@code chained}
	 * invocation.
	 */
	private void rewriteAsInstanceOf(MethodInvocation chained, MethodInvocation outer,
			ExpressionWithType expressionWithType) {

		// The receiver is a fresh copy of the inner call whose only argument is the expression
		// found by the resolver, so a(x).b(y) becomes a(e).isInstanceOf(T.class).
		MethodInvocation replacement = newIsInstanceOfCall(expressionWithType.getType());
		replacement.setExpression(wrapInvocation(chained, expressionWithType.getExpression()));

		// The inner call is the receiver of the outer call, so replacing the outer node replaces
		// the inner one with it.
		astRewrite.replace(outer, replacement, null);
		onRewrite();
	}

	private void rewriteWithCallSpec(MethodInvocation chained, MethodInvocation outer, AssertionCall callSpec) {
		AST ast = astRewrite.getAST();

		MethodInvocation replacement = ast.newMethodInvocation();
		replacement.setName(ast.newSimpleName(callSpec.getMethodName()));
		// The argument is copied only when the spec has one, so a spec without an argument
		// produces a call with no arguments.
		callSpec.getArgument()
			.map(arg -> (Expression) astRewrite.createCopyTarget(arg))
			.ifPresent(arg -> replacement.arguments()
				.add(arg));
		replacement.setExpression(wrapInvocation(chained, callSpec.getTarget()));

		astRewrite.replace(outer, replacement, null);
		onRewrite();
	}

	private MethodInvocation wrapInvocation(MethodInvocation invocation, Expression expression) {
		AST ast = astRewrite.getAST();

		MethodInvocation wrapper = ast.newMethodInvocation();
		wrapper.setName(ast.newSimpleName(invocation.getName()
			.getIdentifier()));
		// createCopyTarget yields a placeholder for a copy. Original nodes belong to the old tree
		// and cannot be attached to the new one directly.
		Expression newExpression = (Expression) astRewrite.createCopyTarget(expression);
		wrapper.arguments()
			.add(newExpression);
		// A receiver on the inner call is copied over; a call without one stays unqualified.
		Optional.ofNullable(invocation.getExpression())
			.map(e -> (Expression) astRewrite.createCopyTarget(e))
			.ifPresent(wrapper::setExpression);
		return wrapper;
	}

	/**
	 * Leaves the receiver unset; the caller attaches it.
	 */
	private MethodInvocation newIsInstanceOfCall(SimpleType type) {
		AST ast = astRewrite.getAST();
		MethodInvocation isInstanceOf = ast.newMethodInvocation();
		isInstanceOf.setName(ast.newSimpleName("isInstanceOf"));
		SimpleType typeCopy = (SimpleType) astRewrite.createCopyTarget(type);
		TypeLiteral typeLiteral = ast.newTypeLiteral();
		typeLiteral.setType(typeCopy);
		isInstanceOf.arguments()
			.add(typeLiteral);
		return isInstanceOf;
	}
}
