package eu.zaldevex.rules.api;

import org.eclipse.jdt.core.dom.ConditionalExpression;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.InfixExpression;
import org.eclipse.jdt.core.dom.InfixExpression.Operator;

import eu.zaldevex.core.NegationUnwrapper;

/**
 * Tells whether a condition is simple enough to be joined with others by {@code &&}.
 */
public final class ConditionAnalyzer {

	private ConditionAnalyzer() {
		// Helper class
	}

	/**
	 * Whether the condition, without parentheses and leading {@code !}, is neither a boolean
	 * combination ({@code &&}, {@code ||}, {@code &}, {@code |}, {@code ^}) nor a conditional
	 * expression. For example, {@code !list.isEmpty()} is simple and {@code (a || b)} is not.
	 */
	public static boolean isSimpleCondition(Expression condition) {
		Expression unwrapped = new NegationUnwrapper(condition).getExpression();
		if (unwrapped instanceof ConditionalExpression) {
			return false;
		}
		if (unwrapped instanceof InfixExpression) {
			Operator operator = ((InfixExpression) unwrapped).getOperator();
			return operator != Operator.CONDITIONAL_AND && operator != Operator.CONDITIONAL_OR
					&& operator != Operator.AND && operator != Operator.OR && operator != Operator.XOR;
		}
		return true;
	}
}
