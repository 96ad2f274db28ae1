package eu.zaldevex.core;

import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.VariableDeclaration;

/**
 * Interface for listener calls on an method call and a variable declaration.
 *
 */
public interface InvocationVariableListener {

	/**
	 * Notifies the listener that a matching node is visited.
	 * 
	 * @param stringFormat
	 *            the match node
	 * @param methodInvocation
	 *            a part of the match node
	 * @param variableDeclaration
	 *            a part of the match node
	 */
	default void onInvocationWithVariable(MethodInvocation stringFormat, Expression methodInvocation,
			VariableDeclaration variableDeclaration) {
		/* Consume event. */
	}
}
