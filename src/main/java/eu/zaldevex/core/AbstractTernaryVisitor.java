package eu.zaldevex.core;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTMatcher;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.ConditionalExpression;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ExpressionStatement;
import org.eclipse.jdt.core.dom.IfStatement;
import org.eclipse.jdt.core.dom.ReturnStatement;
import org.eclipse.jdt.core.dom.Statement;

import eu.zaldevex.rules.api.AbstractASTRuleVisitor;

/**
 * Replaces an if/else whose branches each assign the same variable, or each
 * return a value, with one statement using the ternary operator.
 */
public class AbstractTernaryVisitor extends AbstractASTRuleVisitor {

	/**
	 * Rewrites {@code if (c) x = a; else x = b;} to {@code x = c ? a : b;} and
	 * {@code if (c) return a; else return b;} to {@code return c ? a : b;}.
	 */
	@Override
	public boolean visit(IfStatement ifStatement) {
		Statement thenStatement = singleStatement(ifStatement.getThenStatement());
		Statement elseStatement = singleStatement(ifStatement.getElseStatement());
		AST ast = ifStatement.getAST();
		Statement replacement;
		if (thenStatement instanceof ExpressionStatement thenExpression
				&& elseStatement instanceof ExpressionStatement elseExpression
				&& thenExpression.getExpression() instanceof Assignment thenAssignment
				&& elseExpression.getExpression() instanceof Assignment elseAssignment
				&& thenAssignment.getOperator() == Assignment.Operator.ASSIGN
				&& elseAssignment.getOperator() == Assignment.Operator.ASSIGN && thenAssignment.getLeftHandSide()
					.subtreeMatch(new ASTMatcher(), elseAssignment.getLeftHandSide())) {
			Assignment assignment = ast.newAssignment();
			assignment.setLeftHandSide((Expression) astRewrite.createMoveTarget(thenAssignment.getLeftHandSide()));
			assignment.setRightHandSide(createConditional(ifStatement, thenAssignment.getRightHandSide(),
					elseAssignment.getRightHandSide()));
			replacement = ast.newExpressionStatement(assignment);
		} else if (thenStatement instanceof ReturnStatement thenReturn
				&& elseStatement instanceof ReturnStatement elseReturn && thenReturn.getExpression() != null
				&& elseReturn.getExpression() != null) {
			ReturnStatement returnStatement = ast.newReturnStatement();
			returnStatement.setExpression(
					createConditional(ifStatement, thenReturn.getExpression(), elseReturn.getExpression()));
			replacement = returnStatement;
		} else {
			return true;
		}
		astRewrite.replace(ifStatement, replacement, null);
		onRewrite();
		reportFix(ifStatement);
		return true;
	}

	/**
	 * Called after the given if statement was replaced.
	 */
	public void reportFix(IfStatement node) {
		/* The default behaviour is to consume the event. */
	}

	private ConditionalExpression createConditional(IfStatement ifStatement, Expression thenValue,
			Expression elseValue) {
		ConditionalExpression conditional = ifStatement.getAST()
			.newConditionalExpression();
		conditional.setExpression((Expression) astRewrite.createMoveTarget(ifStatement.getExpression()));
		conditional.setThenExpression((Expression) astRewrite.createMoveTarget(thenValue));
		conditional.setElseExpression((Expression) astRewrite.createMoveTarget(elseValue));
		return conditional;
	}

	/**
	 * The statement itself, or the only statement of a block; null for a
	 * missing branch or a block of another size.
	 */
	private static Statement singleStatement(Statement statement) {
		if (statement instanceof Block block) {
			return block.statements()
				.size() == 1 ? (Statement) block.statements()
					.get(0) : null;
		}
		return statement;
	}
}
