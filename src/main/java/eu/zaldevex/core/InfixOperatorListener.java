package eu.zaldevex.core;

import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.InfixExpression;

/**
 * Interface for listener calls on an infix operator.
 *
 */
public interface InfixOperatorListener {

	/**
	 * Called on a match.
	 * 
	 * @param node
	 *            the match node
	 * @param toReplace
	 *            the node that needs to be treated
	 * @param invocation
	 *            the invocation that is being checked
	 * @param infixOp
	 *            the operator of being checked
	 */
	default void onInfixOperator(Expression node, Expression toReplace, Expression invocation,
			InfixExpression.Operator infixOp) {
		/* Consume event. */
	}
}
