package eu.zaldevex.core;

import java.util.function.Predicate;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.InfixExpression;

import eu.zaldevex.rules.api.Resolvable;
import eu.zaldevex.rules.api.RuleDescriptor;

/**
 * This resolver replaces <code>Object == Object</code> or <code>Object !=
 * Object</code> with its equivalent logical negation or expression method
 * <code>(Not).Object.equals(Object)</code>.
 *
 */
public class PrimitiveObjectUseEqualsResolver extends ReplaceWrapperEquality implements Resolvable {

	public static final String RESOLVER_NAME = "PrimitiveObjectUseEqualsResolver"; //$NON-NLS-1$
	private Predicate<ASTNode> filter;
	private RuleDescriptor rule;

	public PrimitiveObjectUseEqualsResolver(Predicate<ASTNode> filter) {
		this.filter = filter;
		this.rule = RuleDescriptorFactory.findByRuleId("PrimitiveObjectUseEquals"); //$NON-NLS-1$
	}

	@Override
	public RuleDescriptor getRuleDescriptor() {
		return rule;
	}

	/**
	 * Returns true, so the operands are still visited. Infix expressions nested inside one are
	 * tested on their own.
	 */
	@Override
	public boolean visit(InfixExpression node) {
		if (filter.test(node)) {
			super.visit(node);
		}
		return true;
	}

	/**
	 * Creates and reports an event for a given {@link InfixExpression}.
	 * 
	 * @param node
	 *            the {@link InfixExpression} for which the event
	 *            should be created.
	 */
	@Override
	public void onInfix(InfixExpression node) {
		addMarkerEvent(ResultFactory.createResult(getCompilationUnit(), node, RESOLVER_NAME, rule));
	}
}
