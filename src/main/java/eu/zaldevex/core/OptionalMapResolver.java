/*
 * Reports lambda expressions under the rule with id OptionalMap, through the onLambdaCheck hook it
 * overrides. The caller's predicate gates each lambda before the inherited visit runs.
 * onLambdaCheck emits a marker event from the lambda's range and the rule's descriptor.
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

public class OptionalMapResolver extends IfPresentToMapRule implements Resolvable {

	public static final String RESOLVER_NAME = "OptionalMapResolver";

	private Predicate<ASTNode> filter;
	private RuleDescriptor rule;

	public OptionalMapResolver(Predicate<ASTNode> filter) {
		super();
		this.filter = filter;

		// The id equals OptionalMapRule.RULE_ID, whose ruleClass is IfPresentToMapRule, this
		// class's parent.
		this.rule = RuleDescriptorFactory.findByRuleId("OptionalMap");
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
		// Always false, so lambdas inside this lambda's body are not reached by normal traversal,
		// even when the filter rejected the outer one.
		return false;
	}

	/**
	 * This overrides the base check hook to report the lambda's full character range. The highlight
	 * length is always 0.
	 */
	@Override
	public void onLambdaCheck(LambdaExpression node) {
		int priority = this.rule.getWeight();
		int highlightLength = 0;
		int startPosition = node.getStartPosition();
		int length = node.getLength();
		CompilationUnit astRoot = getCompilationUnit();
		// The line is that of the lambda's first character, because it is resolved from the start
		// offset.
		int line = astRoot.getLineNumber(node.getStartPosition());
		IJavaElement javaElement = astRoot.getJavaElement();
		this.addMarkerEvent(new ReportBuilder().withResolverName("OptionalMapResolver")//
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
