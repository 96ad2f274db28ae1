package eu.zaldevex.core;

import org.eclipse.jdt.core.dom.ChildListPropertyDescriptor;
import org.eclipse.jdt.core.dom.EmptyStatement;

import eu.zaldevex.rules.api.AbstractASTRuleVisitor;

/**
 * Removes empty statements from statement lists; an empty statement that is a
 * body on its own stays.
 */
public abstract class AbstractEmptyStatementResolver extends AbstractASTRuleVisitor {

	/**
	 * Removes the statement when it stands in a block or a switch.
	 */
	@Override
	public boolean visit(EmptyStatement node) {
		if (node.getLocationInParent() instanceof ChildListPropertyDescriptor) {
			astRewrite.remove(node, null);
			onRewrite();
			resolve(node);
		}
		return true;
	}

	/**
	 * Called after the given empty statement was removed.
	 */
	public void resolve(EmptyStatement node) {
		/* The default behaviour is to consume the event. */
	}
}
