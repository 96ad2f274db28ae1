/*
 * Passes invocations accepted by the predicate to the inherited list-sort analysis and emits a
 * marker event for each invocation it reports through reportFix. The marker spans the reported
 * invocation. No replacement is built here, so both message and preview carry the rule
 * description.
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
 * 
 * Reports the fixes found by {@link AbstractListSortVisitor} for nodes
 * accepted by the given predicate.
 * 
 *
 */
public class UseListSortResolver extends AbstractListSortVisitor implements Resolvable {

	public static final String RESOLVER_NAME = "UseListSortResolver"; //$NON-NLS-1$

	private Predicate<ASTNode> predicate;
	private RuleDescriptor rule;

	public UseListSortResolver(Predicate<ASTNode> predicate) {
		this.predicate = predicate;
		this.rule = RuleDescriptorFactory.findByRuleId("UseListSort"); //$NON-NLS-1$
	}

	@Override
	public RuleDescriptor getRuleDescriptor() {
		return rule;
	}

	@Override
	public boolean visit(MethodInvocation methodInvocation) {
		if (predicate.test(methodInvocation)) {
			super.visit(methodInvocation);
		}
		// Returning true even for rejected invocations keeps traversal going into receivers and
		// arguments, so an accepted call nested in a rejected one is still analysed.
		return true;
	}

	@Override
	public void reportFix(MethodInvocation node) {
		int weight = rule.getWeight();
		int startPosition = node.getStartPosition();
		int length = node.getLength();
		CompilationUnit cu = getCompilationUnit();
		// CompilationUnit.getLineNumber maps the start offset to a 1-based line of this
		// compilation unit.
		int lineNumber = cu.getLineNumber(node.getStartPosition());

		IJavaElement javaElement = cu.getJavaElement();
		addMarkerEvent(new ReportBuilder().withResolverName(UseListSortResolver.RESOLVER_NAME)
			.withName(rule.getName())
			.withMessage(rule.getDescription())
			.withJavaElement(javaElement)
			.withHighlightLength(0)
			.withOffset(startPosition)
			.withCodePreview(rule.getDescription())
			.withLength(length)
			.withWeight(weight)
			.withLineNumber(lineNumber)
			.build());
	}

}
