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
	 * @param argument
	 *            the argument of the new call
	 * @param methodName
	 *            the name of the method that is called
	 * @param typeName
	 *            the name of the type the method is called on
	 */
	default void onNodeNames(ASTNode node, Expression argument, SimpleName methodName, SimpleName typeName) {
		/* Consume event. */
	}
}
