/*
 * Rewrites creations of boxed values. `visit(MethodInvocation)` turns a string literal passed to a
 * boolean type's `valueOf` into a boolean literal. `visit(ClassInstanceCreation)` replaces `new
 * T(arg)` for boolean, numeric and char types with `T.valueOf(arg)`, e.g. `new Boolean("TRUE")`
 * becomes `Boolean.valueOf(true)`. Both methods record edits in `astRewrite`, keep comments
 * through `getCommentRewriter`, and then call `onRewrite` and a listener hook (`onChainedCall` or
 * `onCreationAssignment`). Every path returns true, so nested expressions are visited as well.
 */
package eu.zaldevex.core;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.BooleanLiteral;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.Comment;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.SimpleType;
import org.eclipse.jdt.core.dom.Statement;
import org.eclipse.jdt.core.dom.StringLiteral;

/**
 *
 * Replaces constructor calls of boxed types with 'valueOf' invocations and
 * string literals passed to Boolean.valueOf with boolean literals.
 *
 */
public class ValueOfConverter extends eu.zaldevex.rules.api.AbstractASTRuleVisitor implements ChainedCallListener {

	/**
	 * Used to test whether an argument's type is `String`.
	 */
	private static final String STRING_CLASS_NAME = String.class.getName();

	@Override
	public boolean visit(MethodInvocation methodInvocation) {
		// Unqualified calls have no receiver type to check.
		if (methodInvocation.getExpression() == null) {
			return true;
		}
		// A call sitting directly inside another method invocation, as receiver or argument, is
		// left unchanged.
		if (ASTNode.METHOD_INVOCATION == methodInvocation.getParent()
			.getNodeType()) {
			return true;
		}

		// Matches only `Name.valueOf(oneArgument)`.
		if (StringUtils.equals("valueOf", methodInvocation.getName()
			.getFullyQualifiedName())
				&& methodInvocation.getExpression() != null
				&& ASTNode.SIMPLE_NAME == methodInvocation.getExpression()
					.getNodeType()
				&& 1 == methodInvocation.arguments()
					.size()) {

			// The receiver's binding is tested by its simple name, so both `boolean` and `Boolean`
			// match.
			ITypeBinding declaringClassTypeBinding = ((SimpleName) methodInvocation.getExpression()).resolveTypeBinding();
			Expression expressionArgument = (Expression) methodInvocation.arguments()
				.get(0);
			if (declaringClassTypeBinding != null
					&& isBooleanType(declaringClassTypeBinding.getName())
					&& ASTNode.STRING_LITERAL == expressionArgument.getNodeType()) {
				BooleanLiteral correspondingBoolenLiteral;
				// Case-insensitive match, as in `Boolean.parseBoolean`: `"TRUE"` gives `true`,
				// while `"yes"` or `""` give `false`.
				if ("true".equalsIgnoreCase(((StringLiteral) expressionArgument)
					.getLiteralValue())) {
					correspondingBoolenLiteral = methodInvocation.getAST()
						.newBooleanLiteral(true);
				} else {
					correspondingBoolenLiteral = methodInvocation.getAST()
						.newBooleanLiteral(false);
				}
				// Only the argument is replaced, so `Boolean.valueOf("yes")` becomes
				// `Boolean.valueOf(false)`.
				astRewrite.replace(expressionArgument, correspondingBoolenLiteral, null);
				getCommentRewriter().saveRelatedComments(methodInvocation);
				onRewrite();
				onChainedCall(expressionArgument, methodInvocation, correspondingBoolenLiteral);
			}
		}
		return true;
	}

	@Override
	public boolean visit(ClassInstanceCreation classInstanceCreation) {
		// The type must be written as a plain simple name, not qualified or parameterized, with
		// exactly one argument.
		if (ASTNode.SIMPLE_TYPE == classInstanceCreation.getType()
			.getNodeType()
				&& ASTNode.SIMPLE_NAME == ((SimpleType) classInstanceCreation.getType()).getName()
					.getNodeType()
				&& 1 == classInstanceCreation.arguments()
					.size()) {

			SimpleName type = (SimpleName) ((SimpleType) classInstanceCreation.getType()).getName();
			ITypeBinding creationTypeBinding = type.resolveTypeBinding();
			Expression expressionArgument = (Expression) classInstanceCreation.arguments()
				.get(0);
			ITypeBinding expressionArgumentTypeBinding = expressionArgument.resolveTypeBinding();
			Expression replacement = null;
			List<Comment> commentList = new ArrayList<>();
			eu.zaldevex.rules.api.CommentRewriter commentRewriter = getCommentRewriter();

			// Both bindings are needed to choose a case, so unresolved code is left alone.
			if (expressionArgumentTypeBinding == null || creationTypeBinding == null) {
				return true;
			}

			if (isBooleanType(creationTypeBinding.getName())) {
				if (ASTNode.STRING_LITERAL == expressionArgument.getNodeType()) {
					if ("true".equalsIgnoreCase(((StringLiteral) expressionArgument)
						.getLiteralValue())) {
						replacement = classInstanceCreation.getAST()
							.newBooleanLiteral(true);
					} else {
						replacement = classInstanceCreation.getAST()
							.newBooleanLiteral(false);
					}
					// The whole string literal is discarded, so every comment of the creation is
					// kept.
					commentList = commentRewriter.findRelatedComments(classInstanceCreation);
				} else {
					if (eu.zaldevex.rules.api.AnnotationMatcher.isContentOfTypes(expressionArgumentTypeBinding,
							toTypeNameList(STRING_CLASS_NAME))) {
						// A non-literal `String` argument is moved as is, e.g. `new Boolean(s)`
						// becomes `Boolean.valueOf(s)`.
						replacement = (Expression) astRewrite
							.createMoveTarget(expressionArgument);
						commentList = commentsWithoutExpression(classInstanceCreation, expressionArgument);
					} else if (isBooleanType(expressionArgumentTypeBinding.getName())) {
						replacement = (Expression) this.astRewrite
							.createMoveTarget(expressionArgument);
						commentList = commentsWithoutExpression(classInstanceCreation, expressionArgument);
					}
				}

				SimpleName valueOf = eu.zaldevex.rules.api.AstNodeFactory.createSimpleName(classInstanceCreation.getAST(), "valueOf");
				// The type name is moved to become the receiver of `valueOf`.
				replacement = eu.zaldevex.rules.api.AstNodeFactory.createMethodInvocation(classInstanceCreation.getAST(),
						(SimpleName) this.astRewrite.createMoveTarget(type),
						valueOf, replacement);

			} else if (isNumericOrCharType(creationTypeBinding.getName())) {
				// Matches any argument type whose name contains `double` or `Double`.
				Predicate<ITypeBinding> invalidFloatToDouble = tb -> tb != null
						&& (StringUtils.contains(tb.getName(), "double")
								|| StringUtils.contains(tb.getName(), "Double"));
				// special case, we use basic data types (not boxed classes)
				// and
				// valueOf(double) does not exist
				if ("Float".equals(type.getIdentifier()) && invalidFloatToDouble.test(expressionArgumentTypeBinding)) {
					return true;
				}

				// E.g. `new Integer("5")` becomes `Integer.valueOf("5")`, and `new Long(i)` with
				// an `int` `i` becomes `Long.valueOf(i)`.
				if (eu.zaldevex.rules.api.AnnotationMatcher.isContentOfTypes(
							expressionArgumentTypeBinding,
								toTypeNameList(STRING_CLASS_NAME))
						|| isNumericOrCharType(expressionArgumentTypeBinding.getName())) {
					SimpleName creationValueOf = eu.zaldevex.rules.api.AstNodeFactory.createSimpleName(classInstanceCreation.getAST(),
							"valueOf");
					replacement = eu.zaldevex.rules.api.AstNodeFactory.createMethodInvocation(classInstanceCreation.getAST(),
							(SimpleName) this.astRewrite.createMoveTarget(type), creationValueOf,
							(Expression) astRewrite
								.createMoveTarget(expressionArgument));
					commentList = commentsWithoutExpression(classInstanceCreation, expressionArgument);
				}
			}

			// No case applied, e.g. a numeric creation with an `Object` argument.
			if (replacement == null) {
				return true;
			}
			astRewrite.replace(classInstanceCreation, replacement, null);
			Statement statement = eu.zaldevex.rules.api.NodeUtils.getSpecificAncestor(classInstanceCreation, Statement.class);
			// The replaced text no longer holds the saved comments, so they are placed before the
			// enclosing statement.
			commentRewriter.saveBeforeStatement(statement, commentList);
			onRewrite();
			onCreationAssignment(classInstanceCreation, type, expressionArgument);
		}
		return true;
	}

	/**
	 * The argument is moved along with its own comments, so only the comments outside it need
	 * saving.
	 */
	private List<Comment> commentsWithoutExpression(ClassInstanceCreation classInstanceCreation,
			Expression expressionArgument) {
		eu.zaldevex.rules.api.CommentRewriter commentRewriter = getCommentRewriter();
		List<Comment> comments = commentRewriter.findRelatedComments(classInstanceCreation);
		List<Comment> expressionComments = commentRewriter.findRelatedComments(expressionArgument);
		comments.removeAll(expressionComments);
		return comments;
	}

	/**
	 * Bindings are compared by simple name, so both primitive and boxed spellings are listed.
	 */
	private boolean isNumericOrCharType(String typeName) {
		switch (typeName) {
		case "byte":
		case "short":
		case "int":
		case "float":
		case "long":
		case "double":
		case "char":
		case "Byte":
		case "Short":
		case "Integer":
		case "Float":
		case "Long":
		case "Double":
		case "Character":
			return true;
		default:
			return false;
		}
	}

	private boolean isBooleanType(String typeName) {
		switch (typeName) {
		case "boolean":
		case "Boolean":
			return true;
		default:
			return false;
		}
	}
}
