/*
 * Static helpers for rewriting code around lambda expressions. They read a lambda's explicitly
 * typed parameter or add a modifier to it, and build a new one-parameter lambda whose body is a
 * copy target of an existing node. They also carry comments over when a declaration is replaced by
 * a new statement, and work out the functional type a lambda must match from the property it
 * occupies in its parent. Parameter and body edits go through the given ASTRewrite. Argument and
 * return positions are resolved through MethodBindingUtils.
 */
package eu.zaldevex.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.CastExpression;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ExpressionStatement;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.LambdaExpression;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.Modifier.ModifierKeyword;
import org.eclipse.jdt.core.dom.ReturnStatement;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.Statement;
import org.eclipse.jdt.core.dom.StructuralPropertyDescriptor;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.VariableDeclaration;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.rewrite.ASTRewrite;
import org.eclipse.jdt.core.dom.rewrite.ListRewrite;

import eu.zaldevex.rules.api.CommentRewriter;
import eu.zaldevex.rules.api.NodeUtils;

public class LambdaUtils {

	private LambdaUtils() {
		// hidden
	}

	/**
	 * Only a SingleVariableDeclaration carries a written type, so a lambda like x -> x.trim()
	 * yields empty while (String x) -> x.trim() yields String.
	 */
	public static Optional<Type> getParameterType(LambdaExpression lambda) {

		return NodeUtils.findFirstOfType(lambda.parameters(), SingleVariableDeclaration.class)
			.map(SingleVariableDeclaration::getType);
	}

	public static void addParameterModifier(LambdaExpression lambda, Modifier modifier, ASTRewrite astRewrite) {

		if (modifier == null) {
			return;
		}
		// Does nothing unless exactly one typed parameter is found, so untyped or multi-parameter
		// lambdas stay unchanged.
		List<SingleVariableDeclaration> parameters = NodeUtils.convertToTypedList(lambda.parameters(),
				SingleVariableDeclaration.class);
		if (parameters.size() != 1) {
			return;
		}
		SingleVariableDeclaration svd = parameters.get(0);
		List<Modifier> modifiers = NodeUtils.convertToTypedList(svd.modifiers(), Modifier.class);
		Stream<ModifierKeyword> present = modifiers.stream()
			.map(Modifier::getKeyword);
		boolean alreadyPresent = present
			.anyMatch(k -> k.equals(modifier.getKeyword()));
		// The keyword check makes repeated calls harmless: adding final twice leaves one final,
		// and the copy is inserted ahead of any existing modifiers.
		if (!alreadyPresent) {
			ListRewrite modifierListRewrite = astRewrite.getListRewrite(svd,
					SingleVariableDeclaration.MODIFIERS2_PROPERTY);
			modifierListRewrite.insertFirst(astRewrite.createCopyTarget(modifier), null);
		}
	}

	public static void replaceWithStatements(CommentRewriter commentRewriter, DeclarationBlockAnalyzer analyzer,
			Statement newStatement) {
		commentRewriter.moveComments(analyzer.getDeclaration(), newStatement);

		List<Statement> trailingStatements = analyzer.getTrailingStatements();
		// Comments of a single trailing expression statement are collected, leading before
		// trailing, and saved in front of newStatement; with zero, several or non-expression
		// trailing statements only the declaration's comments move.
		if (trailingStatements.size() == 1 && ASTNode.EXPRESSION_STATEMENT == trailingStatements.get(0)
			.getNodeType()) {

			Statement expressionStatement = trailingStatements.get(0);
			List<ASTNode> commentsToMove = new ArrayList<>();
			commentsToMove.addAll(commentRewriter.getLeadingComments(expressionStatement));
			commentsToMove.addAll(commentRewriter.getTrailingComments(expressionStatement));
			commentRewriter.saveBeforeStatement(newStatement, commentsToMove);
		}
	}

	/**
	 * firstParameter is inserted as given, while the body is a copy target, so the original body
	 * node stays where it is.
	 */
	public static LambdaExpression createLambda(ASTRewrite astRewrite, VariableDeclaration firstParameter, ASTNode newNode) {
		LambdaExpression newLambda = astRewrite.getAST().newLambdaExpression();
		newLambda.setParentheses(false);

		ListRewrite parameters = astRewrite.getListRewrite(newLambda, LambdaExpression.PARAMETERS_PROPERTY);
		parameters.insertFirst(firstParameter, null);

		// A Block or any Expression becomes the body directly; an ExpressionStatement such as
		// foo(x); is unwrapped to foo(x); any other statement, for example an if, gives null,
		// which callers must handle.
		if (newNode.getNodeType() != ASTNode.BLOCK && !(newNode instanceof Expression)) {
			if (newNode.getNodeType() != ASTNode.EXPRESSION_STATEMENT) {
				return null;
			}
			Expression expression = ((ExpressionStatement) newNode).getExpression();
			newLambda.setBody(astRewrite.createCopyTarget(expression));
		} else {
			newLambda.setBody(astRewrite.createCopyTarget(newNode));
		}
		return newLambda;
	}

	/**
	 * The result is empty for other positions, such as a lambda passed to a constructor, or when
	 * the chosen binding is unresolved.
	 */
	public static Optional<ITypeBinding> resolveTargetType(LambdaExpression lambda) {
		ITypeBinding resolvedTypeBinding = null;
		StructuralPropertyDescriptor locationInParent = lambda.getLocationInParent();
		if (locationInParent == Assignment.RIGHT_HAND_SIDE_PROPERTY) {
			Assignment assignment = (Assignment) lambda.getParent();
			Expression leftHandSide = assignment.getLeftHandSide();
			resolvedTypeBinding = leftHandSide.resolveTypeBinding();
		} else if (locationInParent == VariableDeclarationFragment.INITIALIZER_PROPERTY) {
			VariableDeclarationFragment declarationFragment = (VariableDeclarationFragment) lambda.getParent();
			IVariableBinding resolvedVariableBinding = declarationFragment.resolveBinding();
			resolvedTypeBinding = resolvedVariableBinding.getType();
		} else if (locationInParent == CastExpression.EXPRESSION_PROPERTY) {
			CastExpression castExpression = (CastExpression) lambda.getParent();
			resolvedTypeBinding = castExpression.resolveTypeBinding();
		} else if (locationInParent == MethodInvocation.ARGUMENTS_PROPERTY) {
			MethodInvocation methodInvocation = (MethodInvocation) lambda.getParent();
			// ASTNode equality is identity, so indexOf gives the lambda's own position, e.g. 1 in
			// run(a, x -> x).
			int argumentIndex = methodInvocation.arguments()
				.indexOf(lambda);
			resolvedTypeBinding = MethodBindingUtils.getArgumentType(methodInvocation, argumentIndex)
				.orElse(null);
		} else if (locationInParent == ReturnStatement.EXPRESSION_PROPERTY) {
            resolvedTypeBinding = MethodBindingUtils.getEnclosingReturnType((ReturnStatement)lambda.getParent());
		}
		return Optional.ofNullable(resolvedTypeBinding);
	}

	/**
	 * Untyped lambda parameters and declaration fragments give empty, because only
	 * SingleVariableDeclaration has a type.
	 */
	public static Optional<Type> getDeclaredType(VariableDeclaration parameter) {
		if(parameter.getNodeType() == ASTNode.SINGLE_VARIABLE_DECLARATION) {
			return Optional.of(((SingleVariableDeclaration) parameter).getType());
		}
		return Optional.empty();
	}
}
