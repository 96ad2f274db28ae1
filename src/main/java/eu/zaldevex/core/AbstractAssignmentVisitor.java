package eu.zaldevex.core;

import java.util.Map;

import org.eclipse.jdt.core.dom.ASTMatcher;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.InfixExpression;

import eu.zaldevex.rules.api.AbstractASTRuleVisitor;

/**
 * Rewrites {@code x = x op y} with an arithmetic operator to {@code x op= y}.
 */
public abstract class AbstractAssignmentVisitor extends AbstractASTRuleVisitor {

	private static final Map<InfixExpression.Operator, Assignment.Operator> COMPOUND_OPERATORS = Map.of(
			InfixExpression.Operator.PLUS, Assignment.Operator.PLUS_ASSIGN, InfixExpression.Operator.MINUS,
			Assignment.Operator.MINUS_ASSIGN, InfixExpression.Operator.TIMES, Assignment.Operator.TIMES_ASSIGN,
			InfixExpression.Operator.DIVIDE, Assignment.Operator.DIVIDE_ASSIGN, InfixExpression.Operator.REMAINDER,
			Assignment.Operator.REMAINDER_ASSIGN);

	/**
	 * Rewrites the assignment when its right side is the left side combined
	 * with one other operand.
	 */
	@Override
	public boolean visit(Assignment node) {
		if (node.getOperator() == Assignment.Operator.ASSIGN
				&& node.getRightHandSide() instanceof InfixExpression infix && !infix.hasExtendedOperands()
				&& COMPOUND_OPERATORS.containsKey(infix.getOperator()) && infix.getLeftOperand()
					.subtreeMatch(new ASTMatcher(), node.getLeftHandSide())) {
			astRewrite.set(node, Assignment.OPERATOR_PROPERTY, COMPOUND_OPERATORS.get(infix.getOperator()), null);
			astRewrite.replace(infix, astRewrite.createMoveTarget(infix.getRightOperand()), null);
			onRewrite();
			reportFix(node);
		}
		return true;
	}

	/**
	 * Called after the given assignment was rewritten.
	 */
	public void reportFix(Assignment node) {
		/* The default behaviour is to consume the event. */
	}
}
