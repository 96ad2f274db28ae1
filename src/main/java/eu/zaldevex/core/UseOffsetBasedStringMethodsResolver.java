/*
 * Gates the inherited offset-based string method analysis with the predicate, tested on each
 * invocation. Every invocation the analysis reports through reportFix becomes a marker event built
 * by ResultFactory with this resolver's name and rule.
 */
package eu.zaldevex.core;

import java.util.function.Predicate;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.MethodInvocation;

import eu.zaldevex.rules.api.Resolvable;
import eu.zaldevex.rules.api.RuleDescriptor;

/**
 * 
 * Reports the fixes found by {@link AbstractOffsetStringVisitor} for nodes
 * accepted by the given predicate.
 * 
 *
 */
public class UseOffsetBasedStringMethodsResolver extends AbstractOffsetStringVisitor implements Resolvable {

	public static final String RESOLVER_NAME = "UseOffsetBasedStringMethodsResolver"; //$NON-NLS-1$

	private Predicate<ASTNode> predicate;
	private RuleDescriptor rule;

	public UseOffsetBasedStringMethodsResolver(Predicate<ASTNode> predicate) {
		this.predicate = predicate;
		this.rule = RuleDescriptorFactory.findByRuleId("UseOffsetBasedStringMethods"); //$NON-NLS-1$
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
		// Returning true even when the predicate rejects keeps nested invocations, such as calls
		// inside this one's arguments, in the traversal.
		return true;
	}

	@Override
	public void reportFix(MethodInvocation node) {
		addMarkerEvent(ResultFactory.createResult(getCompilationUnit(), node, RESOLVER_NAME, rule));
	}
}
