/*
 * Reports empty statements accepted by the filter, under the RemoveEmptyStatement rule. visit
 * gates the inherited empty-statement visit, and resolve, which overrides a base-class hook,
 * builds a report for one statement. The report carries the statement's range and start line, plus
 * the rule's name, description and weight.
 */
package eu.zaldevex.core;

import java.util.function.Predicate;

import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.EmptyStatement;

import eu.zaldevex.rules.api.ReportBuilder;
import eu.zaldevex.rules.api.Resolvable;
import eu.zaldevex.rules.api.RuleDescriptor;

public class RemoveEmptyStatementResolver extends AbstractEmptyStatementResolver implements Resolvable {

	public static final String RESOLVER_NAME = "RemoveEmptyStatementResolver"; //$NON-NLS-1$

	private Predicate<ASTNode> filter;
	private RuleDescriptor rule;

	public RemoveEmptyStatementResolver(Predicate<ASTNode> filter) {
		this.filter = filter;
		this.rule = RuleDescriptorFactory.findByRuleId("RemoveEmptyStatement"); //$NON-NLS-1$
	}

	@Override
	public RuleDescriptor getRuleDescriptor() {
		return rule;
	}

	@Override
	public boolean visit(EmptyStatement emptyStatement) {
		// Always returns true, but an empty statement has no child nodes, so only the filter
		// decides what happens here.
		if (filter.test(emptyStatement)) {
			super.visit(emptyStatement);
		}
		return true;
	}

	@Override
	public void resolve(EmptyStatement node) {
		int weight = rule.getWeight();
		// Zero, and the preview is the rule description because nothing replaces the statement.
		int highlightLength = 0;
		int startPosition = node.getStartPosition();
		// For a lone semicolon at offset 88, the span is offset 88 with length 1.
		int length = node.getLength();
		CompilationUnit cu = this.getCompilationUnit();
		// Line where that semicolon sits.
		int lineNumber = cu.getLineNumber(node.getStartPosition());
		IJavaElement javaElement = cu.getJavaElement();

		addMarkerEvent(new ReportBuilder().withResolverName(RESOLVER_NAME)
			.withName(rule.getName())
			.withMessage(rule.getDescription())
			.withJavaElement(javaElement)
			.withHighlightLength(highlightLength)
			.withOffset(startPosition)
			.withCodePreview(rule.getDescription())
			.withLength(length)
			.withWeight(weight)
			.withLineNumber(lineNumber)
			.build());
	}

}
