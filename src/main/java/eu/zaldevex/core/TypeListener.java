package eu.zaldevex.core;

import org.eclipse.jdt.core.dom.Type;

/**
 * Interface for listener calls on a type.
 *
 */
public interface TypeListener {

	/**
	 * Notifies the listener that a matching node is visited.
	 * 
	 * @param type
	 *            the match node
	 */
	default void onType(Type type) {
		/* Consume event. */
	}
}
