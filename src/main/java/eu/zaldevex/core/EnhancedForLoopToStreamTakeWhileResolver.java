/*
 * Reports enhanced for loops selected by the inherited take-while rewriter, under the rule with id
 * EnhancedForLoopToStreamTakeWhile. A loop reaches the inherited visit only when the caller's
 * predicate accepts it. reportFinding converts it into a marker event weighted by the rule.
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

public class EnhancedForLoopToStreamTakeWhileResolver extends EnhancedForTakeWhileRewriter implements Resolvable {
	
	public static final String RESOLVER_NAME = "EnhancedForLoopToStreamTakeWhileResolver";
	
	private Predicate<ASTNode> filter;
	private RuleDescriptor rule;
	
	
	public EnhancedForLoopToStreamTakeWhileResolver(Predicate<ASTNode> filter) {
		super();
		this.filter = filter;
		// reportFinding reads the weight, name and description from this descriptor, so the lookup
		// result must be non-null.
		this.rule = RuleDescriptorFactory.findByRuleId("EnhancedForLoopToStreamTakeWhile");
	}
	

	@Override
	public RuleDescriptor getRuleDescriptor() {
		return rule;
	}

	@Override
	public boolean visit(EnhancedForStatement node) {
		if(this.filter.test(node)) {
			super.visit(node);
		}
		// The inherited visit's return value is discarded. False is returned either way, so the
		// traversal does not descend into the loop.
		return false;
	}

	@Override
	public void reportFinding(EnhancedForStatement node) {
		int priority = this.rule.getWeight();
		// Nothing is highlighted. The character start and length of the whole loop, and the line of
		// its start, locate the finding.
		int highlightLength = 0;
		int startPosition = node.getStartPosition();
		int length = node.getLength();
		CompilationUnit astRoot = getCompilationUnit();
		int line = astRoot.getLineNumber(node.getStartPosition());
		IJavaElement javaElement = astRoot.getJavaElement();
		// The resolver name literal has the same text as RESOLVER_NAME.
		this.addMarkerEvent(new ReportBuilder().withResolverName("EnhancedForLoopToStreamTakeWhileResolver")//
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
