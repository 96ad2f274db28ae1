/*
 * Reports method invocations under the rule with id OptionalIfPresent, through the visitMethodCall
 * hook it overrides. An invocation reaches the inherited visit only when the caller's predicate
 * accepts it. visitMethodCall builds one marker event from the node's range and the rule's name,
 * description and weight.
 */
package eu.zaldevex.core;

import java.util.function.Predicate;

import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.MethodInvocation;

import eu.zaldevex.rules.api.ReportBuilder;
import eu.zaldevex.rules.api.Resolvable;
import eu.zaldevex.rules.api.RuleDescriptor;

public class OptionalIfPresentResolver extends IsPresentIfRefactoring implements Resolvable {

	public static final String RESOLVER_NAME = "OptionalIfPresentResolver";

	private Predicate<ASTNode> filter;
	private RuleDescriptor rule;

	public OptionalIfPresentResolver(Predicate<ASTNode> filter) {
		super();
		this.filter = filter;

		// The id equals OptionalIfPresentRule.RULE_ID, and that rule's ruleClass is
		// IsPresentIfRefactoring, the base class here.
		this.rule = RuleDescriptorFactory.findByRuleId("OptionalIfPresent");
	}

	@Override
	public RuleDescriptor getRuleDescriptor() {
		return rule;
	}

	@Override
	public boolean visit(MethodInvocation node) {
		if (this.filter.test(node)) {
			super.visit(node);
		}
		// The inherited visit's result is ignored. Returning false keeps the traversal out of the
		// invocation's arguments and receiver.
		return false;
	}

	/**
	 * This overrides the base hook to report. The start, length and line all come from the
	 * invocation node, and the highlight length is fixed at 0.
	 */
	@Override
	public void visitMethodCall(MethodInvocation node) {
		int priority = this.rule.getWeight();
		int highlightLength = 0;
		int startPosition = node.getStartPosition();
		int length = node.getLength();
		CompilationUnit astRoot = getCompilationUnit();
		// Example: a call at offset 120 spanning 35 characters yields offset 120, length 35, and
		// the 1-based line containing offset 120.
		int line = astRoot.getLineNumber(node.getStartPosition());
		IJavaElement javaElement = astRoot.getJavaElement();
		this.addMarkerEvent(new ReportBuilder().withResolverName("OptionalIfPresentResolver")//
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
