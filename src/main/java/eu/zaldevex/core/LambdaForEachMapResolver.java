/*
 * Reports method invocations that the inherited block extraction rule tracks, as markers for the
 * LambdaForEachMap rule. visit skips calls without arguments, tests only the first argument with
 * the injected filter, and passes accepted calls to the base visit. onTrackedCall then marks that
 * first argument rather than the whole call.
 */
package eu.zaldevex.core;

import java.util.List;
import java.util.function.Predicate;

import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.MethodInvocation;

import eu.zaldevex.rules.api.NodeUtils;
import eu.zaldevex.rules.api.ReportBuilder;
import eu.zaldevex.rules.api.Resolvable;
import eu.zaldevex.rules.api.RuleDescriptor;

public class LambdaForEachMapResolver extends ForEachBlockExtractRule implements Resolvable {

	public static final String RESOLVER_ID = "LambdaForEachMapResolver"; //$NON-NLS-1$
	private Predicate<ASTNode> filter;
	private RuleDescriptor rule;

	public LambdaForEachMapResolver(Predicate<ASTNode> filter) {
		this.filter = filter;
		this.rule = RuleDescriptorFactory.findByRuleId("LambdaForEachMap"); //$NON-NLS-1$
	}

	@Override
	public RuleDescriptor getRuleDescriptor() {
		return this.rule;
	}

	@Override
	public boolean visit(MethodInvocation methodInvocation) {
		List<Expression> methodArguments = NodeUtils.convertToTypedList(methodInvocation.arguments(), Expression.class);
		// Calls without arguments are dropped before get(0) can be reached. Returning true keeps
		// nested calls, such as those inside the receiver, under inspection.
		if (methodArguments.isEmpty()) {
			return true;
		}

		Expression lambdaExpression = methodArguments.get(0);
		// The filter receives the first argument, not the invocation, so a rejected argument only
		// prevents the base visit from running here.
		if (!filter.test(lambdaExpression)) {
			return true;
		}

		return super.visit(methodInvocation);
	}

	@Override
	public void onTrackedCall(MethodInvocation trackedMethod) {
		int weight = this.rule.getWeight();
		int offset;
		int length;
		List<Expression> methodArguments = NodeUtils.convertToTypedList(trackedMethod.arguments(), Expression.class);
		// onTrackedCall reads the first argument again, so the tracked call needs at least one
		// argument. Offset, length and line all come from that argument: on a multi-line call, the
		// line reported is the argument's starting line, not the call's.
		Expression tobeReplaced = methodArguments.get(0);
		offset = tobeReplaced.getStartPosition();
		length = tobeReplaced.getLength();
		CompilationUnit astRoot = getCompilationUnit();
		int line = astRoot.getLineNumber(tobeReplaced.getStartPosition());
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
