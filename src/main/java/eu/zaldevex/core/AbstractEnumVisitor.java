package eu.zaldevex.core;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.CastExpression;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.InfixExpression;
import org.eclipse.jdt.core.dom.InstanceofExpression;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.PrefixExpression;

import eu.zaldevex.rules.api.AbstractASTRuleVisitor;
import eu.zaldevex.rules.api.AstNodeFactory;

/**
 * Replaces {@code a.equals(b)} on two values of the same enum with
 * {@code a == b}, and {@code !a.equals(b)} with {@code a != b}.
 */
public abstract class AbstractEnumVisitor extends AbstractASTRuleVisitor {

	private static final String EQUALS = "equals"; //$NON-NLS-1$

	/**
	 * Rewrites the invocation, or its negation, when receiver and argument have
	 * the same enum type.
	 */
	@Override
	public boolean visit(MethodInvocation node) {
		Expression receiver = node.getExpression();
		if (!EQUALS.equals(node.getName()
			.getIdentifier()) || receiver == null || node.arguments()
				.size() != 1) {
			return true;
		}
		Expression argument = (Expression) node.arguments()
			.get(0);
		ITypeBinding receiverType = receiver.resolveTypeBinding();
		ITypeBinding argumentType = argument.resolveTypeBinding();
		if (receiverType == null || !receiverType.isEnum() || argumentType == null
				|| !argumentType.isEqualTo(receiverType)) {
			return true;
		}
		Expression replaced = node;
		InfixExpression.Operator operator = InfixExpression.Operator.EQUALS;
		if (node.getParent() instanceof PrefixExpression prefix
				&& prefix.getOperator() == PrefixExpression.Operator.NOT) {
			replaced = prefix;
			operator = InfixExpression.Operator.NOT_EQUALS;
		}
		AST ast = node.getAST();
		Expression replacement = AstNodeFactory.createInfixExpression(ast, operator,
				(Expression) astRewrite.createMoveTarget(receiver), (Expression) astRewrite.createMoveTarget(argument));
		ASTNode parent = replaced.getParent();
		if (parent instanceof InfixExpression || parent instanceof PrefixExpression
				|| parent instanceof CastExpression || parent instanceof InstanceofExpression) {
			replacement = AstNodeFactory.createParenthesizedExpression(ast, replacement);
		}
		astRewrite.replace(replaced, replacement, null);
		onRewrite();
		reportEnumEquals(replaced, receiver, argument, operator);
		return true;
	}

	/**
	 * Called after {@code node} was replaced with
	 * {@code expression operator otherExpression}.
	 */
	public void reportEnumEquals(Expression node, Expression expression, Expression otherExpression,
			InfixExpression.Operator operator) {
		/* The default behaviour is to consume the event. */
	}
}
