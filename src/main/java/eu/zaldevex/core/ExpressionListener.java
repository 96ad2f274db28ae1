package eu.zaldevex.core;

import org.eclipse.jdt.core.dom.Expression;

/**
 * Interface for listener calls on an expression.
 *
 */
public interface ExpressionListener {

	/**
	 * Notifies the listener that the node is visited.
	 * 
	 * @param expression
	 *            the node that is checked.
	 */
	default void onExpression(Expression expression) {
		/* Consume event. */
	}
}
