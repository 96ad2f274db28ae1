package eu.zaldevex.core;

import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.MethodInvocation;

/**
 * Interface for listener calls on an method call and its arguments.
 *
 */
public interface InvocationArgumentsListener {

	/**
	 * Notifies the listener that a matching node is visited.
	 * 
	 * @param methodTarget
	 *            the match node
	 * @param firstArgument
	 *            a part of the match node
	 * @param secondArgument
	 *            a part of the match node
	 */
	default void onInvocationWithArguments(MethodInvocation methodTarget, Expression firstArgument,
			Expression secondArgument) {
		/* Consume event. */
	}
}
