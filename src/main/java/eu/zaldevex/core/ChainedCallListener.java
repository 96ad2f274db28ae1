package eu.zaldevex.core;

import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.SimpleName;

/**
 * 
 * Interface for listener calls on a chained call.
 * 
 */
public interface ChainedCallListener {

	/**
	 * Notifies the listener that the match is visited.
	 * 
	 * @param argument
	 *            the argument that is replaced
	 * @param typeCall
	 *            the call that was matched
	 * @param replacement
	 *            the new argument of the call
	 */
	default void onChainedCall(Expression argument, MethodInvocation typeCall, Expression replacement) {
		/* Consume event. */
	}

	/**
	 * Notifies the listener of an instance creation that is replaced by a valueOf call, together
	 * with its type name and argument. Does nothing by default, so implementers override it only when
	 * needed.
	 */
	default void onCreationAssignment(ClassInstanceCreation newExpression, SimpleName typeName,
			Expression argument) {
		/* Consume event. */
	}
}
