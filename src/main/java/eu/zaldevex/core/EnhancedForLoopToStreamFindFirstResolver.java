/*
 * Reports enhanced for loops that the inherited find-first analysis flags, as markers for the
 * EnhancedForLoopToStreamFindFirst rule. visit applies the injected filter and passes only
 * accepted loops to the base visit. createFix turns a flagged loop into a report using the
 * descriptor looked up in the constructor.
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

public class EnhancedForLoopToStreamFindFirstResolver extends EnhancedForLoopFindFirstBase implements Resolvable {
	public static final String RESOLVER_ID = "EnhancedForLoopToStreamFindFirstResolver"; //$NON-NLS-1$
	private Predicate<ASTNode> filter;
	private RuleDescriptor rule;
	
	public EnhancedForLoopToStreamFindFirstResolver(Predicate<ASTNode> filter) {
		this.filter = filter;
		this.rule = RuleDescriptorFactory.findByRuleId("EnhancedForLoopToStreamFindFirst");
	}
	

	@Override
	public RuleDescriptor getRuleDescriptor() {
		return this.rule;
	}
	
	@Override
	public boolean visit(EnhancedForStatement forNode) {
		if(this.filter.test(forNode)) {
			super.visit(forNode);
		}
		// False is returned whether or not the filter accepts, so the loop body is never traversed
		// and enhanced for loops nested in it are not checked.
		return false;
	}

	@Override
	public void createFix(EnhancedForStatement node) {
		int weight = this.rule.getWeight();
		int offset;
		int length;
		// The marker covers the full loop from its start offset, and its line number follows from
		// that offset. The preview is the rule description, with zero highlight length.
		offset = node.getStartPosition();
		length = node.getLength();
		CompilationUnit astRoot = getCompilationUnit();
		int line = astRoot.getLineNumber(node.getStartPosition());
		IJavaElement javaElement = astRoot.getJavaElement();
		addMarkerEvent(new ReportBuilder()
				.withResolverName(RESOLVER_ID)
				.withName(this.rule.getName())
				.withMessage(this.rule.getDescription())
				.withJavaElement(javaElement)
				.withHighlightLength(0)
				.withOffset(offset)
				.withCodePreview(this.rule.getDescription())
				.withLength(length)
				.withWeight(weight)
				.withLineNumber(line)
				.build());
		
	}

}
