package eu.zaldevex.core;

import org.eclipse.jdt.core.dom.ASTNode;

/**
 * Listener for any AST node; every method has a no-op default.
 */
public interface NodeListener {
	/**
	 * Consumes the event by default; implementers override only when needed.
	 */
	default void onNode(ASTNode node) {
		/* The default behaviour is to consume the event. */
	}
}
