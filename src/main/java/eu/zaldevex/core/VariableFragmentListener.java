package eu.zaldevex.core;

import org.eclipse.jdt.core.dom.VariableDeclarationFragment;

/**
 * Interface for listener calls on VariableDeclarationFragment.
 *
 */
public interface VariableFragmentListener {

	/**
	 * Notifies the listener that a matching node is visited.
	 * 
	 * @param fragment
	 *            the match node
	 */
	default void onVariableFragment(VariableDeclarationFragment fragment) {
		/* Consume event. */
	}
}
