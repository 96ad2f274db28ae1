package eu.zaldevex.core;

import org.eclipse.jdt.core.dom.LambdaExpression;
import org.eclipse.jdt.core.dom.MethodInvocation;

/**
 * Interface for listener calls on method call with lambda.
 *
 */
public interface LambdaCallListener {

	/**
	 * Notifies the listener that a matching node is visited.
	 * 
	 * @param lambda
	 *            the match node
	 * @param methodInvocation
	 *            the method invocation that being checked
	 */
	default void onLambdaCall(LambdaExpression lambda, MethodInvocation methodInvocation) {
		/* Consume event. */
	}
}
