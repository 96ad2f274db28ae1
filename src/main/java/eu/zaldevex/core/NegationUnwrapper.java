package eu.zaldevex.core;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ParenthesizedExpression;
import org.eclipse.jdt.core.dom.PrefixExpression;
import org.eclipse.jdt.core.dom.PrefixExpression.Operator;

/**
 * Given an expression, this unwrapper collects any number of operators '!' and
 * parentheses and stores the resulting expression without parentheses or
 * operators. Moreover, it provides information whether the given expression has
 * been negated.
 *
 */
public class NegationUnwrapper {
	/**
	 * Flipped for every '!', so only the parity matters. For example, !!x is not negated.
	 */
	private boolean negated;
	private Expression expression;

	/**
	 * Unwraps the given expression
	 * 
	 * @param expression The {@link Expression} to be unwrapped
	 */
	public NegationUnwrapper(Expression expression) {
		this.expression = unwrapNegations(expression);
	}

	private Expression unwrapNegations(Expression e) {
		// '!' and parentheses may alternate in any order. For example, !(!(x)) unwraps to x with
		// negated false.
		if (e.getNodeType() == ASTNode.PREFIX_EXPRESSION) {
			PrefixExpression prefixExpression = (PrefixExpression) e;
			if (prefixExpression.getOperator() == Operator.NOT) {
				negated = !negated;
				Expression operand = prefixExpression.getOperand();
				return unwrapNegations(operand);
			}
		}
		if (e.getNodeType() == ASTNode.PARENTHESIZED_EXPRESSION) {
			ParenthesizedExpression parenthesizedExpression = (ParenthesizedExpression) e;
			Expression unwrapped = parenthesizedExpression.getExpression();
			return unwrapNegations(unwrapped);
		}
		// Any other expression, including other prefix operators such as '-', is returned
		// unchanged.
		return e;
	}

	/**
	 * Gets the information whether an odd number of prefix logical complement
	 * operators '!' surround the expression.
	 * 
	 * @return true if an odd number of prefix logical complement operators '!'
	 *         surround the expression, false otherwise.
	 */
	public boolean isNegated() {
		return negated;
	}

	/**
	 * Gets the expression without '!' logical complement operators and without
	 * parentheses
	 * 
	 * @return The {@link Expression} without parentheses and logical complement
	 *         operators
	 */
	public Expression getExpression() {
		return expression;
	}
}
