package eu.zaldevex.core;

import org.eclipse.jdt.core.dom.IfStatement;

/**
 * Listener for outer if statements whose nested ifs were merged into them; the
 * default does nothing.
 */
public interface NestedIfRule {
	/**
	 * Called after the nested ifs of the given if statement were merged.
	 */
	default void reportCollapsibleIf(IfStatement ifStatement) {
		/* The default behaviour is to consume the event. */
	}
}
