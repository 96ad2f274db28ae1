package eu.zaldevex.core;

import java.util.function.Predicate;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.LambdaExpression;

import eu.zaldevex.rules.api.Resolvable;
import eu.zaldevex.rules.api.RuleDescriptor;

/**
 * Class with the sole purpose to delegate the calls of
 * {@link AbstractLambdaResolver#visit(LambdaExpression)} to the superclass when
 * the node passed fits with nodes to be analyzed by the rule
 */
public class StatementLambdaToExpressionResolver extends AbstractLambdaResolver implements Resolvable {

	public static final String RESOLVER_NAME = "StatementLambdaToExpressionResolver"; //$NON-NLS-1$

	private Predicate<ASTNode> filter;

	private RuleDescriptor rule;

	public StatementLambdaToExpressionResolver(Predicate<ASTNode> filter) {
		this.filter = filter;
		this.rule = RuleDescriptorFactory.findByRuleId("StatementLambdaToExpression"); //$NON-NLS-1$
	}

	@Override
	public RuleDescriptor getRuleDescriptor() {
		return rule;
	}

	@Override
	public boolean visit(LambdaExpression node) {
		if (filter.test(node)) {
			super.visit(node);
		}
		// Traversal continues, so lambdas nested inside this lambda's body are checked as well.
		return true;
	}

	@Override
	public void visitLambdaExpression(LambdaExpression lambda) {
		// The whole lambda expression is reported, not just its body.
		addMarkerEvent(ResultFactory.createResult(getCompilationUnit(), lambda, RESOLVER_NAME, rule));
	}
}
