package eu.zaldevex.core;

import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.Statement;

/**
 * Creates the visitor that tracks the index of a loop bounded by the given
 * array or collection.
 *
 * @param <T>
 *            the loop type
 */
@FunctionalInterface
public interface WhileVisitorFactory<T extends Statement> {

	/**
	 * @return a visitor to run over the scope block
	 */
	AbstractVariableUsageVisitor create(SimpleName indexName, SimpleName arrayName, T loop, Block scopeBlock);
}
