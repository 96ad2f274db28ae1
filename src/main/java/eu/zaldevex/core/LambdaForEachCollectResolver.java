/*
 * Reports method invocations that the inherited collection analysis flags, as markers for the
 * LambdaForEachCollect rule. Each invocation is first tested by the injected filter. Accepted ones
 * go through the base visit, whose result then controls descent, and onInvocationCheck turns a
 * flagged invocation into a report spanning the whole call.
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

public class LambdaForEachCollectResolver extends CollectionAddAllRule implements Resolvable {

	public static final String RESOLVER_ID = "LambdaForEachCollectResolver"; //$NON-NLS-1$
	private Predicate<ASTNode> filter;
	private RuleDescriptor rule;

	public LambdaForEachCollectResolver(Predicate<ASTNode> filter) {
		this.filter = filter;
		this.rule = RuleDescriptorFactory.findByRuleId("LambdaForEachCollect"); //$NON-NLS-1$
	}

	@Override
	public RuleDescriptor getRuleDescriptor() {
		return this.rule;
	}

	@Override
	public boolean visit(MethodInvocation methodInvocation) {
		if (filter.test(methodInvocation)) {
			// For an accepted invocation, the base visit's return value decides whether the call's
			// children are visited as well.
			return super.visit(methodInvocation);
		}
		// Returning true keeps descending, so invocations nested inside a rejected one are still
		// checked.
		return true;
	}

	@Override
	public void onInvocationCheck(MethodInvocation methodInvocation) {
		int weight = this.rule.getWeight();
		// Offset and length take the whole invocation including its receiver, so list.forEach(...)
		// is marked from the start of list. The line number follows from the same offset, and the
		// preview is only the rule description.
		int offset = methodInvocation.getStartPosition();
		int length = methodInvocation.getLength();
		CompilationUnit astRoot = getCompilationUnit();
		int line = astRoot.getLineNumber(methodInvocation.getStartPosition());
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
