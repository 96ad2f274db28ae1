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
	 * @param possiblePart
	 *            a part of the thing that is checked
	 * @param typeCall
	 *            the call that was matched
	 * @param nextCall
	 *            the next call after the one that was matched
	 */
	default void onChainedCall(Expression possiblePart, MethodInvocation typeCall, Expression nextCall) {
		/* Consume event. */
	}

	/**
	 * Notifies the listener of an instance creation together with a temporary name and an
	 * initializer expression. Does nothing by default, so implementers override it only when
	 * needed.
	 */
	default void onCreationAssignment(ClassInstanceCreation newExpression, SimpleName tempName,
			Expression initializerExpression) {
		/* Consume event. */
	}
}
