package eu.zaldevex.core;

import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.InfixExpression;

/**
 * Interface for listener calls on an infix with an operand.
 *
 */
public interface InfixOperandListener {

	/**
	 * Notifies the listener that a matching node is visited.
	 * 
	 * @param node
	 *            the match node
	 * @param toTestLeft
	 *            the operand that is being checked
	 */
	default void onInfixOperand(InfixExpression node, Expression toTestLeft) {
		/* Consume event. */
	}
}
