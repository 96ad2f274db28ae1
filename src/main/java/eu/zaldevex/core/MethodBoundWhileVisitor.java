/*
 * Index-while visitor used by IndexedWhileStreamRule when the loop bound is a method invocation;
 * it sends every visited simple name to handleGetInvocation.
 */
package eu.zaldevex.core;

import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.WhileStatement;

class MethodBoundWhileVisitor extends AbstractIndexWhileVisitor {

	public MethodBoundWhileVisitor(SimpleName indexName, SimpleName arrayName, WhileStatement node, Block scopeBlock) {
		super(indexName, arrayName, node, scopeBlock);
	}

	@Override
	public boolean visit(SimpleName node) {
		handleGetInvocation(node);
		return true;
	}

}
