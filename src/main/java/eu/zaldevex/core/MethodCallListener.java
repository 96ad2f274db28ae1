package eu.zaldevex.core;

import org.eclipse.jdt.core.dom.MethodInvocation;

/**
 * Interface for listener calls on method call.
 *
 */
public interface MethodCallListener {

	/**
	 * Notifies the listener that the node is visited.
	 * 
	 * @param node
	 *            the node that is visited.
	 */
	default void onEnteringMethod(MethodInvocation node) {
		/* Consume event. */
	}
}
