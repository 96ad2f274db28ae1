package eu.zaldevex.core;

import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.StringLiteral;

/**
 * Interface for listener calls on string literal.
 *
 */
public interface StringLiteralListener {

	/**
	 * Notifies the listener that a matching node is visited.
	 * 
	 * @param stringLiteral
	 *            the match node
	 * @param type
	 *            a part of the match
	 */
	default void onStringLiteral(StringLiteral stringLiteral, Expression type) {
		/* Consume event. */
	}
}
