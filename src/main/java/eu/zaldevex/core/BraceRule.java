package eu.zaldevex.core;

import org.eclipse.jdt.core.dom.Statement;

/**
 * Listener for bodies of control statements that were wrapped in a block; the
 * default does nothing.
 */
public interface BraceRule {
	/**
	 * Called after the given body was wrapped in a block.
	 */
	default void reportMissingBrackets(Statement statement) {
		/* The default behaviour is to consume the event. */
	}
}
