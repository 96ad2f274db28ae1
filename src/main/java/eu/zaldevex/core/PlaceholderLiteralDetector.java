/*
 * Looks for any string literal containing `{}` in a visited subtree and stops traversal at the
 * first hit; afterwards hasNoPlaceholder is true only if none was found.
 */
package eu.zaldevex.core;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.StringLiteral;

class PlaceholderLiteralDetector extends ASTVisitor {

	private boolean noPlaceholder = true;

	@Override
	public boolean visit(StringLiteral node) {
		if (StringUtils.contains(node.getLiteralValue(), "{}")) {
			noPlaceholder = false;
		}
		return noPlaceholder;
	}

	public boolean hasNoPlaceholder() {
		return noPlaceholder;
	}

	/**
	 * Returning false after a hit skips every remaining node.
	 */
	@Override
	public boolean preVisit2(ASTNode node) {
		return noPlaceholder;
	}

}
