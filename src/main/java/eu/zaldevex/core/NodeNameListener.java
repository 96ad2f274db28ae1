package eu.zaldevex.core;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.SimpleName;

/**
 * Interface for listener calls on node and the name of an ASTNode.
 *
 */
public interface NodeNameListener {

	/**
	 * Notifies the listener that a matching node is visited.
	 * 
	 * @param node
	 *            the match node
	 * @param stringLiteral
	 *            a part of the match node
	 * @param name
	 *            the name of the node that is visited
	 * @param methodName
	 *            the name of a string literal
	 */
	default void onNodeNames(ASTNode node, Expression stringLiteral, SimpleName name, SimpleName methodName) {
		/* Consume event. */
	}
}
