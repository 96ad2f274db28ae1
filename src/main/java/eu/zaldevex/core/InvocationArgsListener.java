package eu.zaldevex.core;

import java.util.List;

import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.MethodInvocation;

/**
 * Interface for listener calls on an method call with arguments.
 *
 */
public interface InvocationArgsListener {

	/**
	 * Notifies the listener that a matching node is visited.
	 * 
	 * @param matching
	 *            the match node
	 * @param methodInvocation
	 *            a part of the match node
	 * @param arguments
	 *            the arguments that are being checked
	 */
	default void onInvocationArgs(MethodInvocation matching, Expression methodInvocation, List<Expression> arguments) {
		/* Consume event. */
	}
}
