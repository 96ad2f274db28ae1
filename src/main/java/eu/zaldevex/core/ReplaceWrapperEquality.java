/*
 * Replaces a == b or a != b with a.equals(b) or !a.equals(b) when both operand types are among the
 * eight primitive wrappers and String. visit filters the operator, rejects chained operands and
 * checks types through isWrapperComparison. buildEqualsInvocation then moves the left operand into
 * the receiver and the right one into the argument. moveCommentsToStatement saves the comments
 * found inside the old expression before its statement. For example, with String s, s == "x"
 * becomes s.equals("x").
 */
package eu.zaldevex.core;

import java.util.Arrays;
import java.util.List;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.Comment;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.InfixExpression;
import org.eclipse.jdt.core.dom.InfixExpression.Operator;
import org.eclipse.jdt.core.dom.ParenthesizedExpression;
import org.eclipse.jdt.core.dom.PrefixExpression;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.Statement;

/**
 * Removes the equality operator between wrapper types and replace it with a
 * secure invocation of <code>equals()</code>.
 * 
 *
 */
public class ReplaceWrapperEquality extends eu.zaldevex.rules.api.AbstractASTRuleVisitor implements InfixListener {

	/**
	 * Both operands' type bindings are matched against these names; an operand typed int or any
	 * other type stops the rewrite.
	 */
	private static final String BYTE_CLASS_NAME = Byte.class.getName();
	private static final String CHARACTER_CLASS_NAME = Character.class.getName();
	private static final String SHORT_CLASS_NAME = Short.class.getName();
	private static final String INTEGER_CLASS_NAME = Integer.class.getName();
	private static final String LONG_CLASS_NAME = Long.class.getName();
	private static final String FLOAT_CLASS_NAME = Float.class.getName();
	private static final String DOUBLE_CLASS_NAME = Double.class.getName();
	private static final String BOOLEAN_CLASS_NAME = Boolean.class.getName();
	private static final String STRING_CLASS_NAME = String.class.getName();

	private static final String EQUALS_METHOD_NAME = "equals";

	@Override
	public boolean visit(InfixExpression node) {
		boolean isEquals = Operator.EQUALS == node.getOperator()
				|| Operator.NOT_EQUALS == node.getOperator();
		if (!isEquals) {
			return true;
		}

		// A chain such as a == b == c keeps its third operand in extendedOperands, and such chains
		// are not rewritten.
		if (!node.extendedOperands()
			.isEmpty()) {
			return true;
		}

		if (!isWrapperComparison(node)) {
			return true;
		}

		Expression newEquals = buildEqualsInvocation(node);

		astRewrite.replace(node, newEquals, null);

		// The original node can still be searched for comments here, because astRewrite only
		// records the replacement and does not change the visited tree.
		moveCommentsToStatement(node);

		onRewrite();
		onInfix(node);

		return true;
	}

	/**
	 * Comments inside the replaced expression would be lost with it, so they are saved before the
	 * nearest enclosing statement.
	 */
	protected void moveCommentsToStatement(InfixExpression node) {
		eu.zaldevex.rules.api.CommentRewriter commentRewriter = getCommentRewriter();
		List<Comment> comments = commentRewriter.findInternalComments(node);

		commentRewriter.saveBeforeStatement(eu.zaldevex.rules.api.NodeUtils.getSpecificAncestor(node, Statement.class), comments);
	}

	private Expression buildEqualsInvocation(InfixExpression node) {
		Expression left = moveOperand(node, node.getLeftOperand());
		// The right operand needs no parentheses, because it becomes the only argument of the
		// call.
		Expression right = (Expression) astRewrite.createMoveTarget(node.getRightOperand());
		SimpleName equalsName = eu.zaldevex.rules.api.AstNodeFactory.createSimpleName(node.getAST(), EQUALS_METHOD_NAME);
		Expression newEquals = eu.zaldevex.rules.api.AstNodeFactory.createMethodInvocation(node.getAST(), left, equalsName, Arrays.asList(right));
		// The NOT binds to the whole call, so a != b reads as !a.equals(b).
		if (node.getOperator() == Operator.NOT_EQUALS) {
			newEquals = eu.zaldevex.rules.api.AstNodeFactory.newPrefixExpression(node.getAST(), PrefixExpression.Operator.NOT, newEquals);
		}
		return newEquals;
	}

	private Expression moveOperand(InfixExpression node, Expression operand) {
		Expression moveTarget = (Expression) astRewrite.createMoveTarget(operand);
		// A cast or infix receiver is parenthesised. Without this, (Integer) x.equals(y) would apply
		// the cast to the result of the call, and a + b.equals(c) would call equals on b alone.
		if (operand
			.getNodeType() == ASTNode.CAST_EXPRESSION || operand.getNodeType() == ASTNode.INFIX_EXPRESSION) {
			ParenthesizedExpression p = node.getAST()
				.newParenthesizedExpression();
			p.setExpression(moveTarget);
			moveTarget = p;
		}
		return moveTarget;
	}

	private boolean isWrapperComparison(InfixExpression node) {
		Expression left = node.getLeftOperand();
		Expression right = node.getRightOperand();

		List<String> wrapperTypes = Arrays.asList(BYTE_CLASS_NAME,
				CHARACTER_CLASS_NAME,
				SHORT_CLASS_NAME,
				INTEGER_CLASS_NAME,
				LONG_CLASS_NAME,
				FLOAT_CLASS_NAME,
				DOUBLE_CLASS_NAME,
				BOOLEAN_CLASS_NAME,
				STRING_CLASS_NAME);
		ITypeBinding leftTypeBinding = left.resolveTypeBinding();
		ITypeBinding rightTypeBinding = right.resolveTypeBinding();
		boolean bothOperandsAreWrapper = eu.zaldevex.rules.api.AnnotationMatcher
			.matchesAnyType(leftTypeBinding, wrapperTypes) && eu.zaldevex.rules.api.AnnotationMatcher
				.matchesAnyType(rightTypeBinding, wrapperTypes);
		if (!bothOperandsAreWrapper) {
			return false;
		}

		// Even when both types match, an operand written as a number, boolean or character literal
		// blocks the rewrite; a string literal does not, which is why s == "x" is still rewritten.
		List<Integer> literalTypes = Arrays.asList(ASTNode.NUMBER_LITERAL, ASTNode.BOOLEAN_LITERAL,
				ASTNode.CHARACTER_LITERAL);
		return literalTypes.stream()
			.noneMatch(type -> type == left.getNodeType() || type == right.getNodeType());
	}

}
