/*
 * Index-while visitor used by IndexedWhileStreamRule when the loop bound is a qualified name; it
 * sends every visited simple name to handleArrayAccess.
 */
package eu.zaldevex.core;

import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.WhileStatement;

class FieldBoundWhileVisitor extends AbstractIndexWhileVisitor {

	public FieldBoundWhileVisitor(SimpleName indexName, SimpleName arrayName, WhileStatement whileStatement,
			Block scopeBlock) {
		super(indexName, arrayName, whileStatement, scopeBlock);
	}

	@Override
	public boolean visit(SimpleName node) {
		handleArrayAccess(node);
		return true;
	}
}
