package eu.zaldevex.core;

import org.eclipse.jdt.core.dom.MethodInvocation;

/**
 * An interface used to produce an event.
 *
 */
public interface InvocationCheck {

	/**
	 * Notifies the event subscriber.
	 * 
	 * @param invocation
	 *            the event producer.
	 */
	default void onInvocationCheck(MethodInvocation invocation) {
		/* Consume event. */
	}
}
