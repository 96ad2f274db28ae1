package eu.zaldevex.core;

import org.eclipse.jdt.core.dom.MethodInvocation;

/**
 * Interface for listener calls on a method invocation.
 *
 */
public interface MethodInvocationChecker {

	/**
	 * Notifies the listener that a matching node is visited.
	 * 
	 * @param methodInvocation
	 *            the match node
	 */
	default void onInvocationChecked(MethodInvocation methodInvocation) {
		/* Consume event. */
	}
}
