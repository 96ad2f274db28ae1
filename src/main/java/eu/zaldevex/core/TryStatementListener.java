package eu.zaldevex.core;

import org.eclipse.jdt.core.dom.TryStatement;

/**
 * Interface for listener calls on a try statement.
 *
 */
public interface TryStatementListener {

	/**
	 * Notifies the listener that a matching node is visited.
	 * 
	 * @param tryStatement
	 *            the match node
	 */
	default void onTryStatement(TryStatement tryStatement) {
		/* Consume event. */
	}
}
