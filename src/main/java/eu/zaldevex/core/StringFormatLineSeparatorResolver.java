/*
 * Forwards a method invocation to the inherited newline-rewriting logic when the predicate accepts
 * at least one of its arguments. Each string literal the superclass passes to visitStringLiteral
 * becomes a marker event through ResultFactory, tagged with this resolver's name and the rule
 * looked up by id at construction.
 */
package eu.zaldevex.core;

import java.util.function.Predicate;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.StringLiteral;

import eu.zaldevex.rules.api.Resolvable;
import eu.zaldevex.rules.api.RuleDescriptor;

/**
 * 
 * Reports the fixes found by {@link StringFormatNewlineRewriter} for nodes
 * accepted by the given predicate.
 * 
 *
 */
public class StringFormatLineSeparatorResolver extends StringFormatNewlineRewriter implements Resolvable {

	public static final String RESOLVER_NAME = "StringFormatLineSeparatorResolver"; //$NON-NLS-1$

	private Predicate<ASTNode> predicate;
	private RuleDescriptor rule;

	public StringFormatLineSeparatorResolver(Predicate<ASTNode> predicate) {
		this.predicate = predicate;
		this.rule = RuleDescriptorFactory.findByRuleId("StringFormatLineSeparator"); //$NON-NLS-1$
	}

	@Override
	public RuleDescriptor getRuleDescriptor() {
		return rule;
	}

	@Override
	public boolean visit(MethodInvocation methodInvocation) {
		// One accepted argument is enough, and an invocation with no arguments is skipped because
		// anyMatch on an empty stream yields false. Returning true afterwards still visits
		// invocations nested inside this one.
		if (methodInvocation.arguments()
			.stream()
			.anyMatch(argument -> predicate.test((ASTNode) argument))) {
			super.visit(methodInvocation);
		}
		return true;
	}

	@Override
	public void visitStringLiteral(StringLiteral node) {
		addMarkerEvent(ResultFactory.createResult(getCompilationUnit(), node, RESOLVER_NAME, rule));
	}

}
