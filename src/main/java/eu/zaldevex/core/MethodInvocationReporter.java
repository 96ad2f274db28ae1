package eu.zaldevex.core;

import org.eclipse.jdt.core.dom.MethodInvocation;

/**
 * An interface used to report the traversal/visiting of a method invocation.
 *
 */
public interface MethodInvocationReporter {

	/**
	 * Reports the traversal/visiting of a method invocation. Consumes the
	 * event by default.
	 * 
	 * @param methodInvocation
	 *            the invocation to report.
	 */
	default void onInvocationReported(MethodInvocation methodInvocation) {
		/* The default behaviour is to consume the event. */
	}
}
