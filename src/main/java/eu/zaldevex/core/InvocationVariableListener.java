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
	 * @param methodInvocation
	 *            the match node
	 * @param expression
	 *            a part of the match node
	 * @param variableDeclaration
	 *            a part of the match node
	 */
	default void onInvocationWithVariable(MethodInvocation methodInvocation, Expression expression,
			VariableDeclaration variableDeclaration) {
		/* Consume event. */
	}
}
