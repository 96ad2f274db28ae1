package eu.zaldevex.core;

import org.eclipse.jdt.core.dom.MethodInvocation;

/**
 * Interface for listener calls on a method call.
 *
 */
public interface MethodCallHandler {

	/**
	 * Notifies the listener that the match is detected.
	 * 
	 * @param methodInvocation
	 *            the match node
	 */
	default void trackedCallHandled(MethodInvocation methodInvocation) {
		/* Consume event. */
	}
}
