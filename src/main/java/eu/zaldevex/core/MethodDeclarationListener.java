package eu.zaldevex.core;

import org.eclipse.jdt.core.dom.MethodDeclaration;

/**
 * A listener interface for method declaration nodes.
 *
 */
public interface MethodDeclarationListener {
	/**
	 * Consumes the declaration event by default; override only to handle it.
	 */
	default void onMethodDeclaration(MethodDeclaration declaration) {
		/* The default behaviour is to consume the event. */
	}
}
