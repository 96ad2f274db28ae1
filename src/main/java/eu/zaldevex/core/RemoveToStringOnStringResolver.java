/*
 * Reports method invocations accepted by the filter, under the RemoveToStringOnString rule. visit
 * gates the inherited invocation visit. resolve, which overrides a base-class hook, builds a
 * report covering the whole invocation, with the rule description as its preview.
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

public class RemoveToStringOnStringResolver extends AbstractToStringResolver implements Resolvable {

	public static final String RESOLVER_NAME = "RemoveToStringOnStringResolver"; //$NON-NLS-1$

	private Predicate<ASTNode> filter;
	private RuleDescriptor rule;

	public RemoveToStringOnStringResolver(Predicate<ASTNode> filter) {
		this.filter = filter;
		this.rule = RuleDescriptorFactory.findByRuleId("RemoveToStringOnString"); //$NON-NLS-1$
	}

	@Override
	public RuleDescriptor getRuleDescriptor() {
		return rule;
	}

	@Override
	public boolean visit(MethodInvocation toStringMethodInvocation) {
		// The filter is tested on the invocation itself. Children are searched either way, so an
		// invocation used as the receiver of an accepted one is still checked.
		if (filter.test(toStringMethodInvocation)) {
			super.visit(toStringMethodInvocation);
		}
		return true;
	}

	@Override
	public void resolve(MethodInvocation node) {

		int weight = rule.getWeight();
		// Zero, and the preview is the rule description rather than the receiver text.
		int highlightLength = 0;
		int startPosition = node.getStartPosition();
		// The span includes the receiver. For example, s.toString() at offset 200 spans 12
		// characters, up to offset 212.
		int length = node.getLength();
		CompilationUnit cu = this.getCompilationUnit();
		// Line of the receiver's first character, which can differ from the line of toString in a
		// call chain broken over lines.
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
