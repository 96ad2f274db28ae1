/*
 * Hands method invocations to the inherited infix-expression analysis when the predicate accepts
 * their parent rather than the invocation itself. Findings come back through two reportIssue
 * overloads, one of which wraps the result in a prefix operator. Both build a detached preview
 * call leftHandSide.contains(rightHandSide) from copies of the operands. Each then records a
 * marker spanning the whole infix node, with the preview text and its length as highlight.
 */
package eu.zaldevex.core;

import java.util.function.Predicate;

import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.InfixExpression;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.PrefixExpression;
import org.eclipse.jdt.core.dom.PrefixExpression.Operator;
import org.eclipse.jdt.core.dom.SimpleName;

import eu.zaldevex.rules.api.ReportBuilder;
import eu.zaldevex.rules.api.Resolvable;
import eu.zaldevex.rules.api.RuleDescriptor;

/**
 * 
 * Rule to replace indexOf() != -1 with Collection.contains().
 *
 */
public class IndexOfToContainsResolver extends AbstractInfixExpressionRule implements Resolvable {

	public static final String RESOLVER_NAME = "IndexOfToContainsResolver"; //$NON-NLS-1$

	/**
	 * Tested against the parent of each invocation, so it judges the surrounding expression.
	 */
	private Predicate<ASTNode> predicate;

	/**
	 * Supplies name, description and weight for every marker from this resolver.
	 */
	private RuleDescriptor descriptor;

	public IndexOfToContainsResolver(Predicate<ASTNode> predicate) {
		this.predicate = predicate;
		this.descriptor = RuleDescriptorFactory.findByRuleId("IndexOfToContains"); //$NON-NLS-1$
	}

	@Override
	public RuleDescriptor getRuleDescriptor() {
		return descriptor;

	}

	@Override
	public boolean visit(MethodInvocation node) {
		// The enclosing node, such as a comparison around an indexOf call, is what decides
		// acceptance.
		ASTNode parent = node.getParent();
		if (predicate.test(parent)) {
			// The superclass result is passed through for accepted invocations.
			return super.visit(node);
		}
		// True, so comparisons nested in the arguments of this invocation are still analyzed.
		return true;
	}

	@Override
	public void reportIssue(InfixExpression node, Expression leftHandSide, Expression rightHandSide) {
		int weight = descriptor.getWeight();

		// For operands list and x the preview reads list.contains(x).
		org.eclipse.jdt.core.dom.MethodInvocation containsCall = this.createNewContainsCall(leftHandSide, rightHandSide);

		// Unlike resolvers that send zero, the highlight length is the preview's text length;
		// list.contains(x) gives 16.
		int highlightLength = containsCall.toString().length();
		int startPosition = node.getStartPosition();
		// Offset and length cover the whole infix expression, not just the invocation inside it.
		int length = node.getLength();
		CompilationUnit compilationUnit = getCompilationUnit();
		int line = compilationUnit.getLineNumber(node.getStartPosition());
		IJavaElement compilationUnitElement = compilationUnit.getJavaElement();

		ReportBuilder reportBuilder = new ReportBuilder();

		addMarkerEvent(reportBuilder.withResolverName(RESOLVER_NAME)
			.withName(descriptor.getName())
			.withMessage(descriptor.getDescription())
			.withJavaElement(compilationUnitElement)
			.withHighlightLength(highlightLength)
			.withOffset(startPosition)
			.withCodePreview(containsCall.toString())
			.withLength(length)
			.withWeight(weight)
			.withLineNumber(line)
			.build());
	}

	@Override
	public void reportIssue(InfixExpression node, Expression leftHandSide, Expression rightHandSide, Operator replacementOperator) {
		int weight = descriptor.getWeight();
		// Same preview call as the other overload, then wrapped below; with the NOT operator, list
		// and x give !list.contains(x), 17 characters.
		Expression containsCall = this.createNewContainsCall(leftHandSide, rightHandSide);
		// setOperand accepts only a node of the same AST, so leftHandSide must belong to the same
		// tree as node.
		PrefixExpression expression = node.getAST()
			.newPrefixExpression();
		expression.setOperator(replacementOperator);
		expression.setOperand(containsCall);

		int highlightLength = expression.toString()
			.length();
		int startPosition = node.getStartPosition();
		int length = node.getLength();
		CompilationUnit compilationUnit = getCompilationUnit();
		int line = compilationUnit.getLineNumber(node.getStartPosition());
		IJavaElement compilationUnitElement = compilationUnit.getJavaElement();

		ReportBuilder reportBuilder = new ReportBuilder();

		addMarkerEvent(reportBuilder.withResolverName(RESOLVER_NAME)
			.withName(descriptor.getName())
			.withMessage(descriptor.getDescription())
			.withJavaElement(compilationUnitElement)
			.withHighlightLength(highlightLength)
			.withOffset(startPosition)
			.withCodePreview(expression.toString())
			.withLength(length)
			.withWeight(weight)
			.withLineNumber(line)
			.build());
	}

	private MethodInvocation createNewContainsCall(Expression leftHandSide,
			Expression rightHandSide) {
		// Both operands are copied into leftHandSide's AST, because the originals still have
		// parents and cannot be attached to the new call.
		AST ast = leftHandSide.getAST();
		MethodInvocation containsCall = ast.newMethodInvocation();
		SimpleName containsMethod = ast.newSimpleName("contains"); //$NON-NLS-1$
		containsCall.setName(containsMethod);
		// copySubtree returns ASTNode, so the cast restores the expression type of the receiver
		// copy.
		containsCall.setExpression((Expression) ASTNode.copySubtree(ast, leftHandSide));
		containsCall.arguments()
			.add(ASTNode.copySubtree(ast, rightHandSide));
		return containsCall;
	}

}
