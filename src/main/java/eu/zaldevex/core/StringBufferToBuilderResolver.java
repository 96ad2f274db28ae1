package eu.zaldevex.core;

import java.util.function.Predicate;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.VariableDeclarationStatement;

import eu.zaldevex.rules.api.Resolvable;
import eu.zaldevex.rules.api.RuleDescriptor;

/**
 * Class with the sole purpose to delegate the calls of
 * {@link AbstractVariableResolver#visit(VariableDeclarationStatement)} to the
 * superclass when the node passed fits with nodes to be analyzed by the rule
 */
public class StringBufferToBuilderResolver extends AbstractVariableResolver implements Resolvable {

	public static final String RESOLVER_NAME = "StringBufferToBuilderResolver"; //$NON-NLS-1$

	private Predicate<ASTNode> filter;

	private RuleDescriptor rule;

	public StringBufferToBuilderResolver(Predicate<ASTNode> filter) {
		this.filter = filter;
		this.rule = RuleDescriptorFactory.findByRuleId("StringBufferToBuilder"); //$NON-NLS-1$
	}

	@Override
	public RuleDescriptor getRuleDescriptor() {
		return rule;
	}

	@Override
	public boolean visit(VariableDeclarationStatement node) {
		if (filter.test(node)) {
			super.visit(node);
		}
		// Children are still visited, so declarations inside anonymous classes in an initializer
		// are reached.
		return true;
	}

	@Override
	public void visitVariableDeclarationStatement(VariableDeclarationStatement statement) {
		// The report covers the entire declaration statement, type and fragments included.
		addMarkerEvent(ResultFactory.createResult(getCompilationUnit(), statement, RESOLVER_NAME, rule));
	}
}
