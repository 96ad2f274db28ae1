package eu.zaldevex.core;

import org.eclipse.jdt.core.dom.ReturnStatement;
import org.eclipse.jdt.core.dom.ThrowStatement;

/**
 * Interface for listener calls on a return or throw statement.
 *
 */
public interface ReturnOrThrowListener {

	/**
	 * Notifies the listener that the return statement is matched.
	 * 
	 * @param node
	 *            the match node
	 */
	default void onReturn(ReturnStatement node) {
		/* Consume event. */
	}

	/**
	 * Notifies the listener that the throw statement is matched.
	 * 
	 * @param node
	 *            the match node
	 */
	default void onThrow(ThrowStatement node) {
		/* Consume event. */
	}
}
