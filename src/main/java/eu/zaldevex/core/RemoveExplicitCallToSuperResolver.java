/*
 * Reports super constructor invocations accepted by the filter, under the
 * RemoveExplicitCallToSuper rule. visit gates the inherited visit, and resolve builds each report
 * through ResultFactory from the invocation node.
 */
package eu.zaldevex.core;

import java.util.function.Predicate;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.SuperConstructorInvocation;

import eu.zaldevex.rules.api.Resolvable;
import eu.zaldevex.rules.api.RuleDescriptor;

public class RemoveExplicitCallToSuperResolver extends AbstractSuperConstructorInvocationResolver implements Resolvable {

	public static final String RESOLVER_NAME = "RemoveExplicitCallToSuperResolver"; //$NON-NLS-1$

	private Predicate<ASTNode> filter;
	private RuleDescriptor rule;

	public RemoveExplicitCallToSuperResolver(Predicate<ASTNode> filter) {
		this.filter = filter;
		this.rule = RuleDescriptorFactory.findByRuleId("RemoveExplicitCallToSuper"); //$NON-NLS-1$
	}

	@Override
	public RuleDescriptor getRuleDescriptor() {
		return rule;
	}

	@Override
	public boolean visit(SuperConstructorInvocation node) {
		// The filter sees the invocation itself. visit returns true whether or not it matches, so
		// argument expressions are still traversed.
		if (filter.test(node)) {
			super.visit(node);
		}
		return true;
	}

	@SuppressWarnings("nls")
	@Override
	public void resolve(SuperConstructorInvocation node) {
		addMarkerEvent(ResultFactory.createResult(getCompilationUnit(), node, RESOLVER_NAME, rule));
	}

}
