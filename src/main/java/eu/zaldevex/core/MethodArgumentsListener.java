package eu.zaldevex.core;

import java.util.List;

import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.MethodInvocation;

/**
 * Interface for listener calls on a method invocation and its arguments.
 *
 */
public interface MethodArgumentsListener {

	/**
	 * Notifies the listener that a matching node is visited.
	 * 
	 * @param invocation
	 *            the match node
	 * @param formatArgs
	 *            a part of the match node
	 */
	default void onArgumentsFormat(MethodInvocation invocation, List<Expression> formatArgs, String literal,
			Expression formatMethod) {
		/* Consume event. */
	}

	/**
	 * Notifies the listener that a matching node is visited.
	 * 
	 * @param invocation
	 *            the match node
	 * @param formatArgs
	 *            a part of the match node
	 */
	default void onArguments(MethodInvocation invocation, List<Expression> formatArgs) {
		/* Consume event. */
	}
}
