package eu.zaldevex.core;

import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.LambdaExpression;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.Type;

/**
 * Interface for listener calls on lambda expression.
 *
 */
public interface LambdaListener {

	/**
	 * Notifies the listener that a matching lambda is visited.
	 * 
	 * @param lambda
	 *            the match lambda node
	 * @param type
	 *            a part of the lambda
	 */
	default void onLambdaType(LambdaExpression lambda, Type type) {
		/* Consume event. */
	}

	/**
	 * Notifies the listener that a matching lambda is visited.
	 * 
	 * @param lambda
	 *            the match lambda node
	 * @param type
	 *            a part of the lambda
	 * @param name
	 *            a part of the lambda
	 */
	default void onLambdaTypedName(LambdaExpression lambda, Type type, SimpleName name) {
		/* Consume event. */
	}

	/**
	 * Notifies the listener that a matching lambda is visited.
	 * 
	 * @param lambda
	 *            the match lambda node
	 * @param expression
	 *            a part of the lambda
	 * @param simpleName
	 *            a part of the lambda
	 */
	default void onLambdaExpressionName(LambdaExpression lambda, Expression expression, SimpleName simpleName) {
		/* Consume event. */
	}
}
