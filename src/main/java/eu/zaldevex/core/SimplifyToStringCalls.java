package eu.zaldevex.core;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.Comment;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.InfixExpression;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.SimpleType;
import org.eclipse.jdt.core.dom.Statement;
import org.eclipse.jdt.core.dom.StringLiteral;
import org.eclipse.jdt.core.dom.rewrite.ListRewrite;

/**
 * Reduces an
 * <code>X.valueOf(Y).toString() and new X(Y).toString() into X.toString(Y)</code>.
 * <p>
 * It also removes the empty string concatenation: <code>"" + Y</code> into
 * <code>X.toString(Y)</code>.
 * 
 *
 */
public class SimplifyToStringCalls extends eu.zaldevex.rules.api.AbstractASTRuleVisitor
		implements NodeNameListener {

	@Override
	public boolean visit(MethodInvocation node) {

		if (!StringUtils.equals("toString", node.getName()
			.getFullyQualifiedName())) {
			return true;
		}

		// Calls with zero or one argument pass here, but the rewrite below also requires zero
		// arguments.
		if (1 < node.arguments()
			.size()) {
			return true;
		}

		// first steps to check if the child of the toString() call is of type
		// MethodInvocation or ClassInstanceCreation
		List<Comment> remarks = new ArrayList<>();

		// A toString() call without a receiver has nothing to simplify.
		if (node.getExpression() == null) {
			return true;
		}

		Expression nodeToRemove = null;
		SimpleName simpleToReplace = null;
		ITypeBinding typeToReplace = null;
		if (ASTNode.METHOD_INVOCATION == node.getExpression()
				.getNodeType()) {

			// next step: is this the bounded valueOf call?
			MethodInvocation valueOf = (MethodInvocation) node.getExpression();

			// Only X.valueOf(Y) qualifies, where X is a plain simple name and there is exactly one
			// argument.
			if (StringUtils.equals("valueOf", valueOf.getName()
				.getFullyQualifiedName())
					&& valueOf.getExpression() != null
					&& ASTNode.SIMPLE_NAME == valueOf.getExpression()
						.getNodeType()
					&& 1 == valueOf.arguments()
						.size()) {

				// excellent - found a properly valueOf bound
				simpleToReplace = (SimpleName) valueOf.getExpression();
				nodeToRemove = (Expression) valueOf.arguments()
					.get(0);

				// This is the type of Y, not of X. If it cannot be resolved it is null, and
				// nothing is rewritten.
				typeToReplace = nodeToRemove.resolveTypeBinding();

				// These are comments of the valueOf call, excluding those of its argument and its
				// receiver.
				remarks.addAll(getInvocationOwnComments(valueOf));

			}

		} else if (ASTNode.CLASS_INSTANCE_CREATION == node.getExpression()
			.getNodeType()) {

			// probably new X(Y).toString ??
			ClassInstanceCreation x = (ClassInstanceCreation) node.getExpression();

			// Only new X(Y) qualifies, where X is written as a simple name and there is exactly
			// one argument.
			if (ASTNode.SIMPLE_TYPE == x.getType()
				.getNodeType()
					&& ASTNode.SIMPLE_NAME == ((SimpleType) x.getType()).getName()
						.getNodeType()
					&& 1 == x.arguments()
						.size()) {

				simpleToReplace = (SimpleName) ((SimpleType) x.getType()).getName();
				nodeToRemove = (Expression) x.arguments()
					.get(0);

				typeToReplace = nodeToRemove.resolveTypeBinding();

				// This assignment replaces the list rather than adding to it. The list is still
				// empty at this point.
				remarks = getOwnComments(x);

				/*
				 * special case: new Float(double).toString() is not rewritten
				 */
				// check if the argument is of a double or Double type
				Predicate<ITypeBinding> isDouble = (t -> t != null
						&& (StringUtils.contains(t.getName(), "double") || StringUtils.contains(t.getName(), "Double")));

				// No Float.toString overload accepts a double, so Float.toString(d) would not
				// compile. Clearing the fields cancels the rewrite.
				if ("Float".equals(simpleToReplace.getIdentifier()) && isDouble.test(typeToReplace)) {
					simpleToReplace = null;
					nodeToRemove = null;
					typeToReplace = null;
				}

			}
		}

		// Both X and the type of Y must be one of the eight names. For example,
		// Integer.valueOf(5).toString() becomes Integer.toString(5), while
		// Integer.valueOf("5").toString() is kept because Y is a String.
		if (typeToReplace != null && node.arguments()
			.isEmpty() && isPrimitiveOrWrapperName(simpleToReplace.getIdentifier())
				&& isPrimitiveOrWrapperName(typeToReplace.getName())) {

			// do the replacing!
			eu.zaldevex.rules.api.CommentRewriter commentRewriter = getCommentRewriter();
			// Y becomes the sole argument of the toString call, and the receiver is then replaced
			// by X.
			ListRewrite lrw = astRewrite.getListRewrite(node, MethodInvocation.ARGUMENTS_PROPERTY);
			lrw.insertLast(astRewrite.createMoveTarget(nodeToRemove), null);

			// we are creating a new simple name because we do not know if we
			// use the same instance already for other nodes
			SimpleName sn = astRewrite.getAST()
				.newSimpleName(simpleToReplace.getIdentifier());

			// get all comments (if any)
			remarks.addAll(commentRewriter.findRelatedComments(simpleToReplace));
			astRewrite.set(node, MethodInvocation.EXPRESSION_PROPERTY, sn, null);
			commentRewriter.saveBeforeStatement(
					eu.zaldevex.rules.api.NodeUtils
						.getSpecificAncestor(node, Statement.class),
					remarks);

			onRewrite();
			onNodeNames(node, nodeToRemove, node.getName(), simpleToReplace);
		}

		return true;
	}

	/**
	 * Comments of the creation are returned without those of its arguments.
	 */
	private List<Comment> getOwnComments(ClassInstanceCreation x) {
		eu.zaldevex.rules.api.CommentRewriter commentRewriter = getCommentRewriter();
		List<Comment> retval = commentRewriter.findRelatedComments(x);
		// remove all the arguments comments because we might not use them later
		// on
		retval.removeAll(eu.zaldevex.rules.api.NodeUtils.convertToTypedList(x.arguments(), Expression.class)
			.stream() //
			.map(commentRewriter::findRelatedComments) //
			.flatMap(List::stream) //
			.collect(Collectors.toList()));

		return retval;
	}

	/**
	 * Comments around the valueOf call are returned, minus those of its arguments and its
	 * receiver.
	 */
	private List<Comment> getInvocationOwnComments(MethodInvocation x) {
		eu.zaldevex.rules.api.CommentRewriter commentRewriter = getCommentRewriter();
		List<Comment> retval = commentRewriter.findRelatedComments(x);
		// remove all the arguments comments because we might not use them later
		// on
		retval.removeAll(eu.zaldevex.rules.api.NodeUtils.convertToTypedList(x.arguments(), Expression.class)
			.stream() //
			.map(commentRewriter::findRelatedComments) //
			.flatMap(List::stream) //
			.collect(Collectors.toList()));

		// remove the comments of the first call of the chain we might not use
		// them
		retval.removeAll(commentRewriter.findRelatedComments(x.getExpression()));

		return retval;
	}

	/**
	 * Only double, float, int and long and their wrappers qualify. Byte, short, char and boolean
	 * never match.
	 */
	private boolean isPrimitiveOrWrapperName(String name) {
		switch (name) {
		case "double":
		case "Double":
		case "float":
		case "Float":
		case "int":
		case "Integer":
		case "long":
		case "Long":
			return true;
		default:
			return false;
		}
	}

	@Override
	public boolean visit(StringLiteral node) {
		// Only a literal written exactly as "" qualifies, and only as an operand of a +
		// expression.
		if (isEmptyStringLiteral(node) && ASTNode.INFIX_EXPRESSION == node.getParent()
			.getNodeType()) {
			InfixExpression infixExp = (InfixExpression) node.getParent();
			if (InfixExpression.Operator.PLUS == infixExp.getOperator()) {

				Expression expr;
				if (infixExp.getLeftOperand()
					.equals(node)) {
					expr = infixExp.getRightOperand();
				} else if (infixExp.getRightOperand() == node) {
					expr = infixExp.getLeftOperand();
				} else {
					// "" as an extended operand (x + y + "") is left alone.
					return true;
				}

				ITypeBinding binding = expr.resolveTypeBinding();
				// An operand whose type is unresolved, not numeric or a wrapper, which may be null,
				// is left as it is. For example, "" + 3 becomes Integer.toString(3).
				if (binding == null || !binding.isPrimitive() || !isPrimitiveOrWrapperName(binding.getName())) {
					return true;
				}
				String wrapper;
				// Primitive and wrapper names both map to the wrapper class, for example int to
				// Integer.
				switch (binding.getName()) {
				case "double":
					wrapper = "Double";
					break;
				case "Double":
					wrapper = "Double";
					break;
				case "float":
					wrapper = "Float";
					break;
				case "Float":
					wrapper = "Float";
					break;
				case "int":
					wrapper = "Integer";
					break;
				case "Integer":
					wrapper = "Integer";
					break;
				case "long":
					wrapper = "Long";
					break;
				case "Long":
					wrapper = "Long";
					break;
				default:
					return true;
				}

				SimpleName type = eu.zaldevex.rules.api.AstNodeFactory.createSimpleName(node.getAST(), wrapper);
				SimpleName op = eu.zaldevex.rules.api.AstNodeFactory.createSimpleName(node.getAST(), "toString");
				Expression expression = (Expression) astRewrite.createMoveTarget(expr);
				MethodInvocation inv = eu.zaldevex.rules.api.AstNodeFactory.createMethodInvocation(node.getAST(), type, op, expression);
				astRewrite.replace(node, inv, null);

				// The literal's comments go to the enclosing statement, because the literal itself
				// disappears.
				getCommentRewriter().saveRelatedComments(node);
				onRewrite();

				onNodeNames(node, expr, op, type);
			}
		}
		return true;
	}

	private boolean isEmptyStringLiteral(StringLiteral node) {
		return "\"\"".equals(node.getEscapedValue());
	}
}
