/*
 * Searches one method's subtree for a method call, instance creation or throw statement that the
 * owning resolver's filter accepts. The flag is set on the first accepted node, and from then on
 * preVisit2 blocks every further descent. The resolver shown creates a fresh finder per method and
 * reads isFound after accept.
 */
package eu.zaldevex.core;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.ThrowStatement;

class ExpectedExceptionFinder extends ASTVisitor {

	ExpectedExceptionFinder(ReplaceJUnitExpectedExceptionResolver resolver) {
		this.resolver = resolver;
	}

	private boolean found = false;

	final ReplaceJUnitExpectedExceptionResolver resolver;

	@Override
	public boolean preVisit2(ASTNode node) {
		// Returning false skips the node and all its children, so once a match exists the rest of
		// the tree is passed over without further filter calls.
		if (found) {
			return false;
		}

		return true;
	}

	@Override
	public boolean visit(MethodInvocation node) {
		if (resolver.filter.test(node)) {
			found = true;
		}

		return true;
	}

	@Override
	public boolean visit(ClassInstanceCreation node) {
		if (resolver.filter.test(node)) {
			found = true;
		}

		return true;
	}

	@Override
	public boolean visit(ThrowStatement node) {
		if (resolver.filter.test(node)) {
			found = true;
		}
		return true;
	}

	public boolean isFound() {
		return found;
	}

}
