package eu.zaldevex.core;

import org.eclipse.jdt.core.dom.MethodInvocation;

/**
 * Interface for listener calls on method call.
 *
 */
public interface MethodCallTracker {

	/**
	 * Notifies the listener that a matching node is visited.
	 * 
	 * @param node
	 *            the match node
	 */
	default void onTrackedCall(MethodInvocation node) {
		/* Consume event. */
	}
}
