package eu.zaldevex.core;

import org.eclipse.jdt.core.dom.IfStatement;

/**
 * Interface for listener calls on an if statement.
 *
 */
public interface IfStatementListener {

	/**
	 * Notifies the listener that a matching node is visited.
	 * 
	 * @param ifStatement
	 *            the match node
	 */
	default void onIfStatement(IfStatement ifStatement) {
		/* Consume event. */
	}
}
