package eu.zaldevex.core;

import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ParenthesizedExpression;
import org.eclipse.jdt.core.dom.PrefixExpression;

import eu.zaldevex.rules.api.AbstractASTRuleVisitor;

/**
 * Removes double negations: {@code !!a} becomes {@code a}.
 */
public abstract class AbstractPrefixExpressionResolver extends AbstractASTRuleVisitor {

	/**
	 * Replaces a {@code !} whose operand, parentheses stripped, is again a
	 * {@code !} with the inner operand.
	 */
	@Override
	public boolean visit(PrefixExpression node) {
		if (node.getOperator() != PrefixExpression.Operator.NOT) {
			return true;
		}
		Expression operand = node.getOperand();
		while (operand instanceof ParenthesizedExpression parenthesized) {
			operand = parenthesized.getExpression();
		}
		if (operand instanceof PrefixExpression inner && inner.getOperator() == PrefixExpression.Operator.NOT) {
			astRewrite.replace(node, astRewrite.createMoveTarget(inner.getOperand()), null);
			onRewrite();
			resolve(node);
		}
		return true;
	}

	/**
	 * Called after the given double negation was replaced.
	 */
	public void resolve(PrefixExpression node) {
		/* The default behaviour is to consume the event. */
	}
}
