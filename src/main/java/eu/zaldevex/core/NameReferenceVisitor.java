/*
 * Reports whether an AST holds a package, import or qualified name that ExcludedNames marks as
 * excluded. After the first match, preVisit2 prunes every remaining node, so the walk stops early.
 */
package eu.zaldevex.core;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.ImportDeclaration;
import org.eclipse.jdt.core.dom.Name;
import org.eclipse.jdt.core.dom.PackageDeclaration;
import org.eclipse.jdt.core.dom.QualifiedName;

public class NameReferenceVisitor extends ASTVisitor {

	private boolean matched = false;

	@Override
	public boolean preVisit2(ASTNode node) {
		return !this.matched;
	}

	@Override
	public boolean visit(PackageDeclaration node) {
		if (matchesExcluded(node.getName())) {
			matched = true;
		}
		// Returning false keeps the walk out of the name's own parts; the whole name was already
		// checked, and its prefixes are not tested on their own.
		return false;
	}

	@Override
	public boolean visit(ImportDeclaration node) {
		if (matchesExcluded(node.getName())) {
			matched = true;
		}
		return false;
	}

	@Override
	public boolean visit(QualifiedName node) {
		if (matchesExcluded(node)) {
			matched = true;
		}
		return false;
	}

	private boolean matchesExcluded(Name node) {
		return ExcludedNames.isExcluded(node.getFullyQualifiedName());
	}

	public boolean isMatched() {
		return matched;
	}
}
