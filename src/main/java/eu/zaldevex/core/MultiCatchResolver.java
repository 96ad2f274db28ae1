/*
 * Reports try statements accepted by a caller-supplied filter, under the rule descriptor looked up
 * by the id MultiCatch. visit decides whether the inherited try-statement visit runs. resolve,
 * which overrides a base-class hook, turns a statement into a report with its source range, start
 * line and the rule's name, description and weight.
 */
package eu.zaldevex.core;

import java.util.function.Predicate;

import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.TryStatement;

import eu.zaldevex.rules.api.ReportBuilder;
import eu.zaldevex.rules.api.Resolvable;
import eu.zaldevex.rules.api.RuleDescriptor;

public class MultiCatchResolver extends AbstractTryStatementResolver implements Resolvable {

	public static final String RESOLVER_NAME = "MultiCatchResolver"; //$NON-NLS-1$

	/**
	 * Tested on the try statement itself, not on its parent or its catch clauses.
	 */
	private Predicate<ASTNode> filter;
	private RuleDescriptor rule;

	public MultiCatchResolver(Predicate<ASTNode> filter) {
		this.filter = filter;
		this.rule = RuleDescriptorFactory.findByRuleId("MultiCatch"); //$NON-NLS-1$
	}

	@Override
	public RuleDescriptor getRuleDescriptor() {
		return rule;
	}

	@Override
	public boolean visit(TryStatement tryStatement) {
		// Returning false after a match skips the statement's children, so try statements nested
		// in an accepted one are not checked. A rejected statement returns true, so its nested
		// ones still are.
		if (filter.test(tryStatement)) {
			super.visit(tryStatement);
			return false;
		}
		return true;
	}

	@Override
	public void resolve(TryStatement node) {

		int weight = rule.getWeight();
		// Zero, and the preview is the rule description rather than replacement text.
		int highlightLength = 0;
		int startPosition = node.getStartPosition();
		int length = node.getLength();
		CompilationUnit cu = this.getCompilationUnit();
		// Line of the statement's first character. Offset and length cover the whole statement,
		// catch clauses included.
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
