package eu.zaldevex.core;

import org.eclipse.jdt.core.dom.ExpressionStatement;
import org.eclipse.jdt.core.dom.TryStatement;

/**
 * Interface for listener calls on Expression statement.
 *
 */
public interface StatementListener {

	/**
	 * Notifies the listener that the match is visited.
	 * 
	 * @param tryStatement
	 *            the match node
	 */
	default void onTryBlock(TryStatement tryStatement) {
		/* Consume event. */
	}

	/**
	 * Notifies the listener that the statement expression is visited.
	 * 
	 * @param statement
	 *            the found statement
	 */
	default void onExpressionStatement(ExpressionStatement statement) {
		/* Consume event. */
	}
}
