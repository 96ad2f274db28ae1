/*
 * Reports for and while loops that the inherited BufferedReaderLines analysis flags, turning each
 * into a marker for the BufferedReaderLines rule. Each loop visit runs the injected filter first,
 * and only loops it accepts reach the base visit. createFix then builds a report for a flagged
 * statement from the rule descriptor, which the constructor looks up once.
 */
package eu.zaldevex.core;

import java.util.function.Predicate;

import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.ForStatement;
import org.eclipse.jdt.core.dom.Statement;
import org.eclipse.jdt.core.dom.WhileStatement;

import eu.zaldevex.rules.api.ReportBuilder;
import eu.zaldevex.rules.api.Resolvable;
import eu.zaldevex.rules.api.RuleDescriptor;

public class BufferedReaderLinesResolver extends BufferedReaderLinesBase implements Resolvable {

	public static final String RESOLVER_ID = "BufferedReaderLinesResolver"; //$NON-NLS-1$

	private Predicate<ASTNode> filter;
	private RuleDescriptor rule;

	public BufferedReaderLinesResolver(Predicate<ASTNode> filter) {
		this.filter = filter;
		// The descriptor fetched here supplies the name, description and weight of every marker,
		// and createFix dereferences it directly.
		this.rule = RuleDescriptorFactory.findByRuleId("BufferedReaderLines");
	}
	
	@Override
	public RuleDescriptor getRuleDescriptor() {
		return this.rule;
	}

	@Override
	public boolean visit(ForStatement forStatement) {
		if(filter.test(forStatement)) {
			super.visit(forStatement);
		}
		// This returns true whatever the filter says and ignores the base result, so a loop nested
		// in a rejected loop is still visited and filtered on its own.
		return true;		
	}

	@Override
	public boolean visit(WhileStatement whileStatement) {
		if(filter.test(whileStatement)) {
			super.visit(whileStatement);
		}
		return true;
	}

	@Override
	public void createFix(Statement node) {
		int weight = this.rule.getWeight();
		int offset;
		int length;
		offset = node.getStartPosition();
		length = node.getLength();
		CompilationUnit astRoot = getCompilationUnit();
		int line = astRoot.getLineNumber(node.getStartPosition());
		IJavaElement javaElement = astRoot.getJavaElement();
		// Highlight length is zero, and since no replacement text is computed here, the code
		// preview repeats the rule description.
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
