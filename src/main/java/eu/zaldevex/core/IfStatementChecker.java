package eu.zaldevex.core;

import org.eclipse.jdt.core.dom.IfStatement;

/**
 * Interface for listener calls on an if statement.
 *
 */
public interface IfStatementChecker {

	/**
	 * Notifies the listener that a matching node is visited.
	 * 
	 * @param node
	 *            the match node
	 */
	default void onIfCheck(IfStatement node) {
		/* Consume event. */
	}
}
