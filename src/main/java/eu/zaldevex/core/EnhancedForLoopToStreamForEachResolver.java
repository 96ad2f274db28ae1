/*
 * Reports enhanced for loops that the inherited for-each check selects, under the rule with id
 * EnhancedForLoopToStreamForEach. The hook is endVisit, so a loop is handled after its header and
 * body have been traversed. The caller's predicate decides whether the inherited endVisit runs,
 * and reportFinding builds a marker event from the loop's range and the rule's descriptor.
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

public class EnhancedForLoopToStreamForEachResolver extends ForEachLoopStreamResolverBase implements Resolvable {

	public static final String RESOLVER_NAME = "EnhancedForLoopToStreamForEachResolver";

	private Predicate<ASTNode> filter;
	private RuleDescriptor rule;

	public EnhancedForLoopToStreamForEachResolver(Predicate<ASTNode> filter) {
		super();
		this.filter = filter;

		this.rule = RuleDescriptorFactory.findByRuleId("EnhancedForLoopToStreamForEach");
	}

	@Override
	public RuleDescriptor getRuleDescriptor() {
		return rule;
	}

	@Override
	public void endVisit(EnhancedForStatement node) {
		// endVisit returns nothing, so this override cannot stop traversal. A rejected loop's
		// children are still visited, and nested loops get their own filter test.
		if (this.filter.test(node)) {
			super.endVisit(node);
		}
	}

	@Override
	public void reportFinding(EnhancedForStatement node) {
		int priority = this.rule.getWeight();
		// Nothing is highlighted. The reported range comes from start and length,
		// which are character offsets into the source.
		int highlightLength = 0;
		int startPosition = node.getStartPosition();
		int length = node.getLength();
		CompilationUnit astRoot = getCompilationUnit();
		int line = astRoot.getLineNumber(node.getStartPosition());
		IJavaElement javaElement = astRoot.getJavaElement();
		this.addMarkerEvent(new ReportBuilder().withResolverName("EnhancedForLoopToStreamForEachResolver")//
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
