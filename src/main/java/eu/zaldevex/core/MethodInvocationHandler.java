package eu.zaldevex.core;

import org.eclipse.jdt.core.dom.MethodInvocation;

/**
 * Interface for listener calls on a method invocation.
 *
 */
public interface MethodInvocationHandler {

	/**
	 * Notifies the listener that the match is detected.
	 * 
	 * @param lengthMethodInvocation
	 *            the match node
	 */
	default void onInvocationHandled(MethodInvocation lengthMethodInvocation) {
		/* Consume event. */
	}
}
