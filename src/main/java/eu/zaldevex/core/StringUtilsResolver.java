/*
 * Passes method invocations accepted by the predicate to the inherited analysis. Each invocation
 * the analysis reports through reportFix becomes a marker event via ResultFactory, tagged with
 * this resolver's name and the rule fetched by id in the constructor.
 */
package eu.zaldevex.core;

import java.util.function.Predicate;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.MethodInvocation;

import eu.zaldevex.rules.api.Resolvable;
import eu.zaldevex.rules.api.RuleDescriptor;

/**
 * 
 * Reports the fixes found by {@link AbstractStringUtilsVisitor} for nodes
 * accepted by the given predicate.
 * 
 *
 */
public class StringUtilsResolver extends AbstractStringUtilsVisitor implements Resolvable {

	public static final String RESOLVER_NAME = "StringUtilsResolver";

	private Predicate<ASTNode> predicate;
	private RuleDescriptor rule;

	public StringUtilsResolver(Predicate<ASTNode> predicate) {
		this.predicate = predicate;
		this.rule = RuleDescriptorFactory.findByRuleId("StringUtils");
	}

	@Override
	public RuleDescriptor getRuleDescriptor() {
		return rule;
	}

	@Override
	public boolean visit(MethodInvocation methodInvocation) {
		if (predicate.test(methodInvocation)) {
			super.visit(methodInvocation);
		}
		// Returning true regardless of the predicate keeps traversal going into receivers and
		// arguments, so an accepted invocation nested inside a rejected one is still found.
		return true;
	}

	@Override
	public void reportFix(MethodInvocation parentInvocation) {
		addMarkerEvent(ResultFactory.createResult(getCompilationUnit(), parentInvocation,
				RESOLVER_NAME, rule));
	}

}
