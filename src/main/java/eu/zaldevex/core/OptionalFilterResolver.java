/*
 * Reports lambda expressions under the rule with id OptionalFilter, through the onLambda hook it
 * overrides. Each lambda must pass the caller's predicate before the inherited visit runs.
 * onLambda emits a marker event built from the lambda's range and the rule's descriptor.
 */
package eu.zaldevex.core;

import java.util.function.Predicate;

import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.LambdaExpression;

import eu.zaldevex.rules.api.ReportBuilder;
import eu.zaldevex.rules.api.Resolvable;
import eu.zaldevex.rules.api.RuleDescriptor;

public class OptionalFilterResolver extends IfPresentLambdaRefactoring implements Resolvable {

	public static final String RESOLVER_NAME = "OptionalFilterResolver";

	private Predicate<ASTNode> filter;
	private RuleDescriptor rule;

	public OptionalFilterResolver(Predicate<ASTNode> filter) {
		super();
		this.filter = filter;

		// The id equals OptionalFilterRule.RULE_ID, and that rule's ruleClass is the same base
		// class this resolver extends.
		this.rule = RuleDescriptorFactory.findByRuleId("OptionalFilter");
	}

	@Override
	public RuleDescriptor getRuleDescriptor() {
		return rule;
	}

	@Override
	public boolean visit(LambdaExpression node) {
		if (this.filter.test(node)) {
			super.visit(node);
		}
		// False is returned regardless of the filter, so lambdas nested in this lambda's body are
		// not reached by normal traversal.
		return false;
	}

	/**
	 * This overrides the base hook and reports the whole lambda's character range. The highlight
	 * length is fixed at 0.
	 */
	@Override
	public void onLambda(LambdaExpression node) {
		int priority = this.rule.getWeight();
		int highlightLength = 0;
		int startPosition = node.getStartPosition();
		int length = node.getLength();
		CompilationUnit astRoot = getCompilationUnit();
		// The line comes from the same start offset, so it is the line where the lambda begins,
		// even when the lambda spans several lines.
		int line = astRoot.getLineNumber(node.getStartPosition());
		IJavaElement javaElement = astRoot.getJavaElement();
		this.addMarkerEvent(new ReportBuilder().withResolverName("OptionalFilterResolver")//
				.withName(rule.getName())//
				.withMessage(rule.getDescription())//
				.withJavaElement(javaElement)//
				.withHighlightLength(highlightLength)//
				.withOffset(startPosition)//
				.withCodePreview(rule.getDescription())//
				.withLength(length)//
				.withWeight(priority)//
				.withLineNumber(line)//
				.build());
	}

}
