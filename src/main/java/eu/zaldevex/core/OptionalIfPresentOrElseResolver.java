/*
 * Reports method invocations under the rule with id OptionalIfPresentOrElse, through the
 * visitMethodCall hook it overrides. The caller's predicate gates each invocation before the
 * inherited visit runs. visitMethodCall then emits a marker event from the invocation's range and
 * the rule's weight, name and description.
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

public class OptionalIfPresentOrElseResolver extends IsPresentToIfPresentOrElseRule implements Resolvable {

	public static final String RESOLVER_NAME = "OptionalIfPresentOrElseResolver";

	private Predicate<ASTNode> filter;
	private RuleDescriptor rule;

	public OptionalIfPresentOrElseResolver(Predicate<ASTNode> filter) {
		super();
		this.filter = filter;

		// The id equals OptionalIfPresentOrElseRule.RULE_ID. visitMethodCall dereferences the
		// result, so the lookup must return a descriptor.
		this.rule = RuleDescriptorFactory.findByRuleId("OptionalIfPresentOrElse");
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
		// Always false, so invocations nested in arguments or receivers are not visited, whatever
		// the filter decided.
		return false;
	}

	/**
	 * This overrides the base hook to report instead of rewrite. The range is the invocation's
	 * character span, and the highlight length is always 0.
	 */
	@Override
	public void visitMethodCall(MethodInvocation node) {
		int priority = this.rule.getWeight();
		int highlightLength = 0;
		int startPosition = node.getStartPosition();
		int length = node.getLength();
		CompilationUnit astRoot = getCompilationUnit();
		int line = astRoot.getLineNumber(node.getStartPosition());
		IJavaElement javaElement = astRoot.getJavaElement();
		this.addMarkerEvent(new ReportBuilder().withResolverName("OptionalIfPresentOrElseResolver")//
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
