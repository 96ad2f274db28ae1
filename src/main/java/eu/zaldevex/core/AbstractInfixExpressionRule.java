package eu.zaldevex.core;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.InfixExpression;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.NumberLiteral;
import org.eclipse.jdt.core.dom.PrefixExpression;

import eu.zaldevex.rules.api.AbstractASTRuleVisitor;
import eu.zaldevex.rules.api.AnnotationMatcher;
import eu.zaldevex.rules.api.AstNodeFactory;

/**
 * Replaces comparisons of {@code indexOf} with -1 or 0, on a List or a String,
 * with {@code contains}: {@code l.indexOf(x) != -1} becomes
 * {@code l.contains(x)}, {@code l.indexOf(x) == -1} becomes
 * {@code !l.contains(x)}.
 */
public abstract class AbstractInfixExpressionRule extends AbstractASTRuleVisitor {

	private static final String INDEX_OF = "indexOf"; //$NON-NLS-1$
	private static final String CONTAINS = "contains"; //$NON-NLS-1$
	private static final String LIST = "java.util.List"; //$NON-NLS-1$
	private static final String STRING = "java.lang.String"; //$NON-NLS-1$

	/**
	 * Comparisons as {@code indexOf(x) <operator><value>} that mean "contained".
	 */
	private static final Set<String> CONTAINED = Set.of("!=-1", ">-1", ">=0"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	/**
	 * Comparisons that mean "not contained".
	 */
	private static final Set<String> NOT_CONTAINED = Set.of("==-1", "<0", "<=-1"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

	/**
	 * The operator that gives the same comparison with the operands swapped.
	 */
	private static final Map<InfixExpression.Operator, InfixExpression.Operator> MIRRORED = Map.of(
			InfixExpression.Operator.LESS, InfixExpression.Operator.GREATER, InfixExpression.Operator.GREATER,
			InfixExpression.Operator.LESS, InfixExpression.Operator.LESS_EQUALS,
			InfixExpression.Operator.GREATER_EQUALS, InfixExpression.Operator.GREATER_EQUALS,
			InfixExpression.Operator.LESS_EQUALS);

	/**
	 * Rewrites the comparison that holds this {@code indexOf} call as one
	 * operand.
	 */
	@Override
	public boolean visit(MethodInvocation node) {
		Expression receiver = node.getExpression();
		boolean left = node.getLocationInParent() == InfixExpression.LEFT_OPERAND_PROPERTY;
		if (!INDEX_OF.equals(node.getName()
			.getIdentifier()) || receiver == null || node.arguments()
				.size() != 1 || !left && node.getLocationInParent() != InfixExpression.RIGHT_OPERAND_PROPERTY) {
			return true;
		}
		InfixExpression infix = (InfixExpression) node.getParent();
		Expression argument = (Expression) node.arguments()
			.get(0);
		ITypeBinding receiverType = receiver.resolveTypeBinding();
		boolean isList = AnnotationMatcher.matchesAnyType(receiverType, List.of(LIST));
		boolean isString = AnnotationMatcher.isContentOfType(receiverType, STRING)
				&& AnnotationMatcher.isContentOfType(argument.resolveTypeBinding(), STRING);
		if (infix.hasExtendedOperands() || !isList && !isString) {
			return true;
		}
		InfixExpression.Operator operator = infix.getOperator();
		if (!left) {
			operator = MIRRORED.getOrDefault(operator, operator);
		}
		String comparison = operator + comparedValue(left ? infix.getRightOperand() : infix.getLeftOperand());
		boolean contained = CONTAINED.contains(comparison);
		if (!contained && !NOT_CONTAINED.contains(comparison)) {
			return true;
		}
		AST ast = node.getAST();
		Expression replacement = AstNodeFactory.createMethodInvocation(ast,
				(Expression) astRewrite.createMoveTarget(receiver), ast.newSimpleName(CONTAINS),
				(Expression) astRewrite.createMoveTarget(argument));
		if (!contained) {
			replacement = AstNodeFactory.newPrefixExpression(ast, PrefixExpression.Operator.NOT, replacement);
		}
		astRewrite.replace(infix, replacement, null);
		onRewrite();
		if (contained) {
			reportIssue(infix, receiver, argument);
		} else {
			reportIssue(infix, receiver, argument, PrefixExpression.Operator.NOT);
		}
		return true;
	}

	/**
	 * Called after {@code node} was replaced with
	 * {@code leftHandSide.contains(rightHandSide)}.
	 */
	public void reportIssue(InfixExpression node, Expression leftHandSide, Expression rightHandSide) {
		/* The default behaviour is to consume the event. */
	}

	/**
	 * Called after {@code node} was replaced with the invocation
	 * {@code leftHandSide.contains(rightHandSide)} under the given operator.
	 */
	public void reportIssue(InfixExpression node, Expression leftHandSide, Expression rightHandSide,
			PrefixExpression.Operator replacementOperator) {
		/* The default behaviour is to consume the event. */
	}

	/**
	 * "-1" or "0" for those literals, else "".
	 */
	private static String comparedValue(Expression expression) {
		if (expression instanceof PrefixExpression prefix && prefix.getOperator() == PrefixExpression.Operator.MINUS
				&& prefix.getOperand() instanceof NumberLiteral literal && "1".equals(literal.getToken())) { //$NON-NLS-1$
			return "-1"; //$NON-NLS-1$
		}
		if (expression instanceof NumberLiteral literal && "0".equals(literal.getToken())) { //$NON-NLS-1$
			return "0"; //$NON-NLS-1$
		}
		return ""; //$NON-NLS-1$
	}
}
