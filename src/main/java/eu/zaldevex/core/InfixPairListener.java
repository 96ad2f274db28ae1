package eu.zaldevex.core;

import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.InfixExpression;
import org.eclipse.jdt.core.dom.PrefixExpression;

/**
 * Interface for listener calls on an infix pair.
 *
 */
public interface InfixPairListener {

	/**
	 * Notifies the listener that a matching node is visited.
	 * 
	 * @param infix
	 *            the match node
	 * @param leftOperand
	 *            the visited left part of the match
	 * @param rightOperand
	 *            the visited right part of the match
	 */
	default void onInfixPair(InfixExpression infix, Expression leftOperand, Expression rightOperand) {
		/* Consume event. */
	}

	/**
	 * Notifies the listener that a matching node is visited.
	 * 
	 * @param infix
	 *            the match node
	 * @param leftOperand
	 *            the visited left part of the match
	 * @param rightOperand
	 *            the visited right part of the match
	 * @param prefixOperator
	 *            the visited prefix operator of the infix
	 */
	default void onInfixPrefixOperator(InfixExpression infix, Expression leftOperand, Expression rightOperand,
			PrefixExpression.Operator prefixOperator) {
		/* Consume event. */
	}
}
