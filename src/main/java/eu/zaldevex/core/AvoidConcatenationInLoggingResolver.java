/*
 * Narrows an inherited concatenation check to method invocations accepted by a predicate and turns
 * each concatenation it reports into a marker event. The visit override decides per invocation
 * whether the inherited check runs. reportConcatenation, called back by the superclass, builds the
 * report from the rule descriptor and the positions of the nodes it receives. getCompilationUnit
 * must return the unit being visited whenever a report is made, since it supplies the line number
 * and the Java element.
 */
package eu.zaldevex.core;

import java.util.function.Predicate;

import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.InfixExpression;
import org.eclipse.jdt.core.dom.MethodInvocation;

import eu.zaldevex.rules.api.ReportBuilder;
import eu.zaldevex.rules.api.Resolvable;
import eu.zaldevex.rules.api.RuleDescriptor;

/**
 * Reports string concatenations in logging statements of the filtered method
 * invocations.
 */
public class AvoidConcatenationInLoggingResolver extends AbstractConcatenationVisitor implements Resolvable {

	public static final String RESOLVER_NAME = "AvoidConcatenationInLoggingStatementsResolver"; //$NON-NLS-1$

	private Predicate<ASTNode> filter;
	private RuleDescriptor rule;

	public AvoidConcatenationInLoggingResolver(Predicate<ASTNode> filter) {
		this.filter = filter;
		// The descriptor is looked up by rule id once per instance; its weight, name and
		// description feed every report.
		rule = RuleDescriptorFactory.findByRuleId("AvoidConcatenationInLoggingStatements"); //$NON-NLS-1$

	}

	@Override
	public RuleDescriptor getRuleDescriptor() {
		return rule;
	}

	@Override
	public boolean visit(MethodInvocation node) {
		// Only invocations that pass the filter are checked. Their children are visited either way.
		if(this.filter.test(node)) {
			return super.visit(node);
		}
		return true;
	}

	@Override
	public void reportConcatenation(InfixExpression node, ASTNode expression) {
		int weight = this.rule.getWeight();
		int highlightLength = expression.getLength();
		ASTNode parent = node.getParent();
		// The marker spans the parent of the infix expression rather than the infix itself, while
		// the highlight length comes from the separate expression argument.
		int offset = parent.getStartPosition();
		int length = parent.getLength();
		CompilationUnit compilationUnit = getCompilationUnit();
		// The line is taken from the infix node's own start, not from the parent's offset, so a
		// call spread over several lines is reported where the concatenation begins.
		int lineNumber = compilationUnit.getLineNumber(node.getStartPosition());
		IJavaElement javaElement = compilationUnit.getJavaElement();
		addMarkerEvent(new ReportBuilder()
				.withResolverName("AvoidConcatenationInLoggingStatementsResolver")
				.withName(rule.getName())
				.withMessage(rule.getDescription())
				.withJavaElement(javaElement)
				.withHighlightLength(highlightLength)
				.withOffset(offset)
				.withCodePreview(expression.toString())
				.withLength(length)
				.withWeight(weight)
				.withLineNumber(lineNumber)
				.build());
	}
	
}
