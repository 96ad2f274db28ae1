/*
 * Reports enhanced for loops selected by the inherited stream-sum check, under the rule with id
 * EnhancedForLoopToStreamSum. The caller's predicate gates each loop before the inherited visit
 * runs. reportFinding packs the loop's range and line, plus the rule's name, description and
 * weight, into a marker event.
 */
package eu.zaldevex.core;

import java.util.function.Predicate;

import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.EnhancedForStatement;

import eu.zaldevex.rules.api.ReportBuilder;
import eu.zaldevex.rules.api.Resolvable;
import eu.zaldevex.rules.api.RuleDescriptor;

public class EnhancedForLoopToStreamSumResolver extends StreamSumRule implements Resolvable {

	public static final String RESOLVER_NAME = "EnhancedForLoopToStreamSumResolver";

	/**
	 * Must be non-null, because visit tests it on every loop before doing anything else.
	 */
	private Predicate<ASTNode> filter;
	private RuleDescriptor rule;

	public EnhancedForLoopToStreamSumResolver(Predicate<ASTNode> filter) {
		super();
		this.filter = filter;

		this.rule = RuleDescriptorFactory.findByRuleId("EnhancedForLoopToStreamSum");
	}

	@Override
	public RuleDescriptor getRuleDescriptor() {
		return rule;
	}

	@Override
	public boolean visit(EnhancedForStatement node) {
		if (this.filter.test(node)) {
			super.visit(node);
		}
		// False is returned whatever the filter decides, so loops nested in this loop's body are
		// not reached through normal traversal.
		return false;
	}

	@Override
	public void reportFinding(EnhancedForStatement node) {

		int priority = this.rule.getWeight();
		// Nothing is highlighted. The location comes from the character start and length, and from
		// the line resolved from that same start offset.
		int highlightLength = 0;
		// Example: a loop starting at offset 300 and spanning 80 characters is reported with
		// offset 300 and length 80.
		int startPosition = node.getStartPosition();
		int length = node.getLength();
		CompilationUnit astRoot = getCompilationUnit();
		int line = astRoot.getLineNumber(node.getStartPosition());
		IJavaElement javaElement = astRoot.getJavaElement();
		this.addMarkerEvent(new ReportBuilder().withResolverName("EnhancedForLoopToStreamSumResolver")//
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
