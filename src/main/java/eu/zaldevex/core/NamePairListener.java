package eu.zaldevex.core;

import org.eclipse.jdt.core.dom.SimpleName;

/**
 * Interface for listener calls on simple name pair.
 *
 */
public interface NamePairListener {

	/**
	 * Notifies the listener that a matching node is visited.
	 * 
	 * @param first
	 *            the match node
	 * @param second
	 *            the other part of the match node
	 */
	default void onNamePair(SimpleName first, SimpleName second) {
		/* Consume event. */
	}
}
