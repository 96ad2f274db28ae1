package eu.zaldevex.core;

import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.VariableDeclarationStatement;

/**
 * Interface for listener calls on variable declaration.
 *
 */
public interface DeclarationListener {

	/**
	 * Notifies the listener that the node is visited.
	 * 
	 * @param node
	 *            the node that is visited.
	 */
	default void onFieldDeclaration(FieldDeclaration node) {
		/* Consume event. */
	}

	/**
	 * Notifies the listener that the node is visited.
	 * 
	 * @param node
	 *            the node that is visited.
	 */
	default void onVariableStatement(VariableDeclarationStatement node) {
		/* Consume event. */
	}
}
