package eu.zaldevex.core;

import org.eclipse.jdt.core.dom.MethodInvocation;

/**
 * An interface to produce an event of method matching.
 *
 */
public interface MethodCallMatcher {

	/**
	 * Notifies the subscriber that the match is found.
	 * 
	 * @param toBeReplaced
	 *            the method invocation that is matched.
	 */
	default void onCallMatch(MethodInvocation toBeReplaced) {
		/* Consume event. */
	}
}
