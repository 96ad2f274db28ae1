/*
 * Reports method invocations picked out by the filter. The visit goes to the superclass only when
 * the filter accepts the node. visitMethodInvocation reports a marker over the invocation's full
 * source range, with the rule's name, its description and its weight. The description also serves
 * as the preview.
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
 * {@link AbstractInvocationResolver#visit(MethodInvocation)} to the superclass
 * when the node passed fits with nodes to be analyzed by the rule
 */
public class ReplaceSetRemoveAllWithForEachResolver extends AbstractInvocationResolver implements Resolvable {

	/**
	 * Resolver name carried by every report built here.
	 */
	public static final String RESOLVER_NAME = "ReplaceSetRemoveAllWithForEachResolver"; //$NON-NLS-1$

	private Predicate<ASTNode> filter;

	/**
	 * Descriptor looked up once by rule id; it supplies the name, description and weight for each
	 * report.
	 */
	private RuleDescriptor rule;

	public ReplaceSetRemoveAllWithForEachResolver(Predicate<ASTNode> filter) {
		this.filter = filter;
		this.rule = RuleDescriptorFactory.findByRuleId("ReplaceSetRemoveAllWithForEach"); //$NON-NLS-1$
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
		// Returning true in all cases keeps traversal going, so invocations nested in arguments or
		// receivers are checked too.
		return true;
	}

	@Override
	public void visitMethodInvocation(MethodInvocation methodInvocation) {
		int severity = rule.getWeight();
		int offset = methodInvocation.getStartPosition();
		// The marker spans the whole invocation expression, from its start over its full source
		// length.
		int originalLength = methodInvocation.getLength();

		// Zero highlight length: no replacement text is measured, since the preview is only the
		// description.
		int replacementLength = 0;
		CompilationUnit cu = getCompilationUnit();
		// The line is taken from the invocation's start, so a call spread over several lines is
		// reported on its first line.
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
