package eu.zaldevex.core;

import org.eclipse.jdt.core.dom.SuperConstructorInvocation;

import eu.zaldevex.rules.api.AbstractASTRuleVisitor;

/**
 * Removes explicit {@code super();} calls, which the compiler inserts anyway.
 */
public abstract class AbstractSuperConstructorInvocationResolver extends AbstractASTRuleVisitor {

	/**
	 * Removes the call when it has no arguments, no qualifier and no type
	 * arguments.
	 */
	@Override
	public boolean visit(SuperConstructorInvocation node) {
		if (node.arguments()
			.isEmpty() && node.getExpression() == null && node.typeArguments()
				.isEmpty()) {
			astRewrite.remove(node, null);
			onRewrite();
			resolve(node);
		}
		return true;
	}

	/**
	 * Called after the given call was removed.
	 */
	public void resolve(SuperConstructorInvocation node) {
		/* The default behaviour is to consume the event. */
	}
}
