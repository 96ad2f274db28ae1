package eu.zaldevex.core;

import org.eclipse.jdt.core.dom.InfixExpression;

/**
 * Interface for listener calls on infix operation.
 *
 */
public interface InfixListener {

	/**
	 * Notifies the listener that a matching node is visited.
	 * 
	 * @param node
	 *            the match node
	 */
	default void onInfix(InfixExpression node) {
		/* Consume event. */
	}
}
