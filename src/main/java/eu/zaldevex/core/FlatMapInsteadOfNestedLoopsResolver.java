package eu.zaldevex.core;

import java.util.function.Predicate;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.MethodInvocation;

import eu.zaldevex.rules.api.Resolvable;
import eu.zaldevex.rules.api.RuleDescriptor;

/**
 * Class with the sole purpose to delegate the calls of
 * {@link AbstractResolver#visit(org.eclipse.jdt.core.dom.MethodInvocation)} and
 * {@link AbstractResolver#endVisit(org.eclipse.jdt.core.dom.MethodInvocation)}
 * to the superclass when the node passed fits with nodes to be analyzed by the
 * rule
 */
public class FlatMapInsteadOfNestedLoopsResolver extends AbstractResolver implements Resolvable {

	public static final String RESOLVER_NAME = "FlatMapInsteadOfNestedLoopsResolver"; //$NON-NLS-1$

	private Predicate<ASTNode> filter;

	private RuleDescriptor rule;

	public FlatMapInsteadOfNestedLoopsResolver(Predicate<ASTNode> filter) {
		this.filter = filter;
		this.rule = RuleDescriptorFactory.findByRuleId("FlatMapInsteadOfNestedLoops"); //$NON-NLS-1$
	}

	@Override
	public RuleDescriptor getRuleDescriptor() {
		return rule;
	}

	@Override
	public boolean visit(MethodInvocation methodInvocation) {
		// visit and endVisit test the same filter, so the superclass sees them in pairs; the
		// predicate must give the same answer for both calls.
		if (filter.test(methodInvocation)) {
			super.visit(methodInvocation);
		}
		// Children are visited even when this node is filtered out, so matches nested inside its
		// arguments are still found.
		return true;
	}

	@Override
	public void endVisit(MethodInvocation methodInvocation) {
		if (filter.test(methodInvocation)) {
			super.endVisit(methodInvocation);
		}
	}

	@Override
	public void visitMethodInvocation(MethodInvocation methodInvocation) {
		addMarkerEvent(ResultFactory.createResult(getCompilationUnit(), methodInvocation, RESOLVER_NAME, rule));
	}
}
