/*
 * Reports method invocations whose parent node the filter accepts, under the
 * RemoveCollectionAddAll rule. visit gates the inherited invocation visit, and resolve builds each
 * report for an expression statement through ResultFactory.
 */
package eu.zaldevex.core;

import java.util.function.Predicate;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ExpressionStatement;
import org.eclipse.jdt.core.dom.MethodInvocation;

import eu.zaldevex.rules.api.Resolvable;
import eu.zaldevex.rules.api.RuleDescriptor;

public class RemoveCollectionAddAllResolver extends AbstractMethodInvocationResolver implements Resolvable {

	public static final String RESOLVER_NAME = "RemoveCollectionAddAllResolver"; //$NON-NLS-1$

	private Predicate<ASTNode> filter;
	private RuleDescriptor rule;

	public RemoveCollectionAddAllResolver(Predicate<ASTNode> filter) {
		this.filter = filter;
		this.rule = RuleDescriptorFactory.findByRuleId("RemoveCollectionAddAll"); //$NON-NLS-1$
	}

	@Override
	public RuleDescriptor getRuleDescriptor() {
		return rule;
	}

	@Override
	public boolean visit(MethodInvocation methodInvocation) {
		ASTNode parent = methodInvocation.getParent();
		// The filter is given the parent, such as the enclosing expression statement, not the
		// invocation. Children are searched either way, because visit always returns true.
		if (filter.test(parent)) {
			super.visit(methodInvocation);
		}
		return true;
	}

	@Override
	public void resolve(ExpressionStatement node) {
		addMarkerEvent(ResultFactory.createResult(getCompilationUnit(), node, RESOLVER_NAME, rule));
	}

}
