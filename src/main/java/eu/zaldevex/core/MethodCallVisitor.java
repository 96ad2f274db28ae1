package eu.zaldevex.core;

import org.eclipse.jdt.core.dom.MethodInvocation;

/**
 * An interface for method call visitors.
 *
 */
public interface MethodCallVisitor {

	/**
	 * Notifies the observer that a certain method is invoked.
	 * 
	 * @param node
	 *            the method invocation to be visited.
	 */
	default void visitMethodCall(MethodInvocation node) {
		/* The default behaviour is to consume the event. */
	}
}
