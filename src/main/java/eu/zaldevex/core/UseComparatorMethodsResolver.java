/*
 * Offers lambda expressions accepted by the predicate to the inherited comparator rewriting. Each
 * replacement invocation that arrives through onLambdaCall becomes a marker over the original
 * lambda. The printed replacement serves both as the preview and as the source of the highlight
 * length. Name and message come from localized Messages, and the weight comes from the rule
 * descriptor looked up in the constructor.
 */
package eu.zaldevex.core;

import eu.zaldevex.i18n.Messages;

import java.util.function.Predicate;

import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.LambdaExpression;
import org.eclipse.jdt.core.dom.MethodInvocation;

import eu.zaldevex.rules.api.ReportBuilder;
import eu.zaldevex.rules.api.Resolvable;
import eu.zaldevex.rules.api.RuleDescriptor;

/**
 * 
 * Reports the fixes found by {@link ComparatorLambdaRewriter} for nodes
 * accepted by the given predicate.
 * 
 *
 */
public class UseComparatorMethodsResolver extends ComparatorLambdaRewriter implements Resolvable {

	public static final String RESOLVER_NAME = "UseComparatorMethodsResolver"; //$NON-NLS-1$

	private Predicate<ASTNode> predicate;
	private RuleDescriptor rule;

	public UseComparatorMethodsResolver(Predicate<ASTNode> predicate) {
		this.predicate = predicate;
		this.rule = RuleDescriptorFactory.findByRuleId("UseComparatorMethods"); //$NON-NLS-1$
	}

	@Override
	public RuleDescriptor getRuleDescriptor() {
		return rule;
	}

	/**
	 * Only an accepted lambda is passed to the superclass; lambdas nested in any lambda are still
	 * visited.
	 */
	@Override
	public boolean visit(LambdaExpression lambdaExpression) {
		if (predicate.test(lambdaExpression)) {
			super.visit(lambdaExpression);
		}
		return true;
	}

	@Override
	public void onLambdaCall(LambdaExpression lambdaExpression, MethodInvocation newInvocation) {
		// The highlight length is the character count of the printed replacement, not of the
		// lambda's source; a 30-character preview yields 30 even if the lambda spans 50
		// characters.
		int hintLength = newInvocation.toString()
			.length();
		int weight = rule.getWeight();
		// Offset and length come from the lambda, so the marker covers exactly the code the
		// preview would replace.
		int startPosition = lambdaExpression.getStartPosition();
		int length = lambdaExpression.getLength();
		CompilationUnit cu = getCompilationUnit();
		int lineNumber = cu.getLineNumber(lambdaExpression.getStartPosition());

		IJavaElement javaElement = cu.getJavaElement();
		addMarkerEvent(new ReportBuilder().withResolverName(UseComparatorMethodsResolver.RESOLVER_NAME)
			.withName(Messages.UseComparatorMethodsResolver_name)
			.withMessage(Messages.UseComparatorMethodsResolver_message)
			.withJavaElement(javaElement)
			.withHighlightLength(hintLength)
			.withOffset(startPosition)
			.withCodePreview(newInvocation.toString())
			.withLength(length)
			.withWeight(weight)
			.withLineNumber(lineNumber)
			.build());
	}
}
