package eu.zaldevex.core;

import org.eclipse.jdt.core.dom.LambdaExpression;

/**
 * An interface for lambda traversal and handling.
 *
 */
public interface LambdaVisitor {
	/**
	 * Consumes the lambda event by default; override only to handle it.
	 */
	default void onLambda(LambdaExpression expression) {
		/* The default behaviour is to consume the event. */
	}
}
