/*
 * Reports method invocations that pass the filter. Only those go to the superclass's visit.
 * visitMethodInvocation builds a marker over the invocation's full source range. The rule name,
 * description and weight come from the descriptor looked up by rule id, and the description is
 * also used as the preview.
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

/**
 * Class with the sole purpose to delegate the calls of
 * {@link AbstractInvocationFormatResolver#visit(MethodInvocation)} to the
 * superclass when the node passed fits with nodes to be analyzed by the rule
 */
public class ReplaceStringFormatByFormattedResolver extends AbstractInvocationFormatResolver implements Resolvable {

	/**
	 * Resolver name stored in each report this class builds.
	 */
	public static final String RESOLVER_NAME = "ReplaceStringFormatByFormattedResolver"; //$NON-NLS-1$

	private Predicate<ASTNode> filter;

	/**
	 * Descriptor resolved once in the constructor and reused for every report's weight, name and
	 * description.
	 */
	private RuleDescriptor rule;

	public ReplaceStringFormatByFormattedResolver(Predicate<ASTNode> filter) {
		this.filter = filter;
		this.rule = RuleDescriptorFactory.findByRuleId("ReplaceStringFormatByFormatted"); //$NON-NLS-1$
	}

	@Override
	public RuleDescriptor getRuleDescriptor() {
		return rule;
	}

	@Override
	public boolean visit(MethodInvocation node) {
		if (filter.test(node)) {
			super.visit(node);
		}
		// Always returns true, so traversal continues into the invocation's children, such as
		// nested calls in its arguments.
		return true;
	}

	@Override
	public void visitMethodInvocation(MethodInvocation methodInvocation) {
		int severity = rule.getWeight();
		int offset = methodInvocation.getStartPosition();
		// Offset and length cover the whole invocation, receiver and arguments included.
		int originalLength = methodInvocation.getLength();

		// Zero is passed as the highlight length because the preview holds the rule description,
		// not replacement code.
		int replacementLength = 0;
		CompilationUnit cu = getCompilationUnit();
		// The line number is derived from the invocation's start offset, which gives its first
		// line.
		int lineNumber = cu.getLineNumber(methodInvocation.getStartPosition());
		IJavaElement element = cu.getJavaElement();

		addMarkerEvent(new ReportBuilder().withResolverName(RESOLVER_NAME)
			.withName(rule.getName())
			.withMessage(rule.getDescription())
			.withJavaElement(element)
			.withHighlightLength(replacementLength)
			.withOffset(offset)
			.withCodePreview(rule.getDescription())
			.withLength(originalLength)
			.withWeight(severity)
			.withLineNumber(lineNumber)
			.build());
	}
}
