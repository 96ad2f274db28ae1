package eu.zaldevex.core;

import org.eclipse.jdt.core.dom.LambdaExpression;

/**
 * An interface for traversal, matching and handling of lambda expressions.
 *
 */
public interface LambdaChecker {
	/**
	 * Consumes the lambda event by default; override only to handle it.
	 */
	default void onLambdaCheck(LambdaExpression expression) {
		/* The default behaviour is to consume the event. */
	}
}
