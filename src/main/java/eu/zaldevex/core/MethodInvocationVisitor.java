package eu.zaldevex.core;

import org.eclipse.jdt.core.dom.MethodInvocation;

/**
 * An interface that declares a visit(MethodInvocation) observer.
 *
 */
public interface MethodInvocationVisitor {

	/**
	 * Notifies an observer that a method invocation was visited.
	 * 
	 * @param methodInvocation
	 *            the method invocation that triggered the notification.
	 */
	default void onInvocation(MethodInvocation methodInvocation) {
		/* The default behaviour is to consume the event. */
	}
}
