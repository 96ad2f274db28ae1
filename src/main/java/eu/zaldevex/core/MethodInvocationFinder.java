package eu.zaldevex.core;

import org.eclipse.jdt.core.dom.MethodInvocation;

/**
 * 
 * An interface to model an event where a method invocation is found.
 * 
 */
public interface MethodInvocationFinder {

	/**
	 * A method to notify an observer that a {@link MethodInvocation} was found.
	 * 
	 * @param methodInvocation
	 *            the method invocation to be handled.
	 */
	default void onInvocationFound(MethodInvocation methodInvocation) {
		/* The default behaviour is to consume the event. */
	}
}
