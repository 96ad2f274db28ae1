/*
 * Inlines a local variable into the return or throw statement that directly follows its
 * declaration: T x = expr; return x; becomes return expr;. InlineCandidate finds the declaration.
 * canInline then checks comments, annotations and type compatibility, and createReplacement builds
 * the new expression. Finally, performReplacement moves comments, replaces the name and removes
 * the declaration through the inherited astRewrite.
 */
package eu.zaldevex.core;

import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.Annotation;
import org.eclipse.jdt.core.dom.ArrayCreation;
import org.eclipse.jdt.core.dom.ArrayInitializer;
import org.eclipse.jdt.core.dom.ArrayType;
import org.eclipse.jdt.core.dom.Comment;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.ReturnStatement;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.Statement;
import org.eclipse.jdt.core.dom.ThrowStatement;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.VariableDeclarationStatement;

import eu.zaldevex.rules.api.AbstractASTRuleVisitor;
import eu.zaldevex.rules.api.AnnotationMatcher;
import eu.zaldevex.rules.api.CommentRewriter;
import eu.zaldevex.rules.api.NodeUtils;

public class VariableInliningVisitor extends AbstractASTRuleVisitor implements ReturnOrThrowListener {

	/**
	 * Returns false after a rewrite so the visitor does not descend into the statement whose
	 * contents were just replaced; otherwise returns true to keep visiting.
	 */
	@Override
	public boolean visit(ReturnStatement node) {
		/*
		 * Perform transformation when returning a variable.
		 */
		InlineCandidate candidate = InlineCandidate.fromReturn(node)
			.filter(this::canInline)
			.orElse(null);

		if (candidate == null) {
			return true;
		}

		Supplier<ASTNode> replacement = createReplacement(candidate.getVariable())
			.orElse(null);
		if (replacement == null) {
			return true;
		}

		performReplacement(candidate, replacement);
		onReturn(node);

		return false;
	}

	@Override
	public boolean visit(ThrowStatement node) {
		InlineCandidate candidate = InlineCandidate.fromThrow(node)
			.filter(this::canInline)
			.orElse(null);
		if (candidate == null) {
			return true;
		}

		Supplier<ASTNode> replacement = createReplacement(candidate.getVariable())
			.orElse(null);
		if (replacement == null) {
			return true;
		}

		performReplacement(candidate, replacement);
		onThrow(node);

		return false;
	}

	/**
	 * The checks run in order: a trailing line comment on the initializer, then annotations on the
	 * declaration, then type compatibility, and the first failure rejects the candidate.
	 */
	private boolean canInline(InlineCandidate candidate) {
		Expression expression = candidate.getVariable().getInitializer();
		if (hasTrailingLineComment(expression)) {
			return false;
		}

		if (hasAnnotations(candidate.getVariable().getDeclarationStatement())) {
			/*
			 * Annotated variables are not inlined.
			 */
			return false;
		}

		return hasCompatibleType(candidate.getVariable().getFragment(), expression);
	}

	private void performReplacement(InlineCandidate candidate, Supplier<ASTNode> replacement) {

		VariableDeclarationStatement declaration = candidate.getVariable()
			.getDeclarationStatement();
		SimpleName name = candidate.getName();

		// Comments are saved before the replacement is built and before any node is replaced or
		// removed.
		moveComments(candidate);

		// The supplier creates its copy or move targets only at this point, so none are created
		// for a candidate that canInline rejected.
		ASTNode newExpression = replacement.get();

		// inline expression
		astRewrite.replace(name, newExpression, null);
		// The whole declaration statement is removed, so inlining relies on the variable being the
		// one declared there.
		astRewrite.remove(declaration, null);
		onRewrite();

	}

	private boolean hasTrailingLineComment(Expression expression) {
		CommentRewriter commentRewriter = getCommentRewriter();
		List<Comment> comments = commentRewriter.findRelatedComments(expression);
		int commentsSize = comments.size();
		// Only the last related comment counts. A line comment runs to the end of its line, so
		// carrying it inline into return ...; could comment out the rest of the statement.
		int lastIndex = commentsSize - 1;
		if (lastIndex >= 0 && comments.get(lastIndex)
			.isLineComment()) {
			return true;
		}
		return false;
	}

	@SuppressWarnings({ "unchecked", "nls" })
	private boolean hasAnnotations(VariableDeclarationStatement declaration) {
		List<Annotation> decAnnotations = NodeUtils.convertToTypedList(declaration.modifiers(), Annotation.class);
		return !decAnnotations.isEmpty();
	}

	/**
	 * Returns a deferred builder for the replacement expression. A bare array initializer is not a
	 * valid expression in return or throw, so int[] a = {1, 2}; return a; becomes return new int[]
	 * {1, 2};. Any other initializer is simply moved.
	 */
	private Optional<Supplier<ASTNode>> createReplacement(LocalVariableDeclaration candidate) {

		Expression expression = candidate.getInitializer();
		if (expression.getNodeType() == Expression.ARRAY_INITIALIZER) {
			VariableDeclarationStatement statement = candidate.getDeclarationStatement();
			VariableDeclarationFragment decl = candidate.getFragment();
			final ArrayInitializer initializer = (ArrayInitializer) expression;
			Type type = statement.getType();

			// An empty result is returned when no dimensions are found, since no array creation
			// can be built from zero dimensions.
			int dimensions = countDimensions(type, decl);
			if (dimensions < 1) {
				return Optional.empty();
			}

			Type baseType = getBaseType(type);
			return Optional.of(() -> createArrayCreation(baseType, dimensions, initializer));
		} else {
			return Optional.of(() -> astRewrite.createMoveTarget(expression));
		}
	}

	/**
	 * If either side is primitive, the types must be identical, so long x = 1; return x; is not
	 * inlined: the literal is int, and inlining would change the returned expression's type. For
	 * reference types, only the type arguments are compared pairwise. Declared List<String> with
	 * actual ArrayList<String> passes. A raw List against List<String> fails on the count, 0
	 * against 1.
	 */
	private boolean hasCompatibleType(VariableDeclarationFragment decl, Expression expression) {
		IVariableBinding binding = decl.resolveBinding();
		if (binding == null) {
			return false;
		}

		ITypeBinding declaredTypeBinding = binding.getType();
		if (declaredTypeBinding == null) {
			return false;
		}
		ITypeBinding actualTypeBinding = expression.resolveTypeBinding();
		if (actualTypeBinding == null) {
			return false;
		}

		if (actualTypeBinding.isPrimitive() || declaredTypeBinding.isPrimitive()) {
			return AnnotationMatcher.isSameType(declaredTypeBinding, actualTypeBinding);
		}

		/*
		 * Both are not primitive types (but might be primitive type arrays)
		 */

		/*
		 * The type arguments of both types have to match pairwise.
		 */
		ITypeBinding[] actualTypeArguments = actualTypeBinding.getTypeArguments();
		ITypeBinding[] declaredTypeArguments = declaredTypeBinding.getTypeArguments();

		int typeParams = declaredTypeArguments.length;

		if (actualTypeArguments.length != typeParams) {
			return false;
		}

		for (int i = 0; i < typeParams; i++) {
			ITypeBinding actual = actualTypeArguments[i];
			ITypeBinding declared = declaredTypeArguments[i];
			if (!AnnotationMatcher.isSameType(actual, declared)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Adds dimensions written on the type to those written after the name: int a[][] gives 0 + 2 =
	 * 2, and int[] a[] gives 1 + 1 = 2.
	 */
	@SuppressWarnings("nls")
	private int countDimensions(Type baseType, final VariableDeclarationFragment declarationFragment) {

		int extraDimensions = declarationFragment.getExtraDimensions();
		if (!baseType.isArrayType()) {
			return extraDimensions;
		}

		ArrayType arrayType = (ArrayType) baseType;
		return arrayType.getDimensions() + extraDimensions;
	}

	private Type getBaseType(Type baseType) {
		if (!baseType.isArrayType()) {
			return baseType;
		}

		ArrayType arrayType = (ArrayType) baseType;
		return arrayType.getElementType();
	}

	/**
	 * Copies the element type and moves the original initializer under a new array creation of the
	 * given dimensions, so the original initializer node itself ends up in the new expression.
	 */
	@SuppressWarnings("deprecation")
	private ArrayCreation createArrayCreation(Type baseType, int dimensions, ArrayInitializer initializer) {

		AST ast = astRewrite.getAST();
		Type type = (Type) astRewrite.createCopyTarget(baseType);
		ArrayType result = ast.newArrayType(type, dimensions);
		ArrayInitializer moveInitializer = (ArrayInitializer) astRewrite.createMoveTarget(initializer);
		ArrayCreation newExpression = ast.newArrayCreation();
		newExpression.setType(result);
		newExpression.setInitializer(moveInitializer);
		return newExpression;
	}

	/**
	 * Comments on the declaration move in front of the return or throw. Those attached to the
	 * initializer are left out, because they travel with the moved expression. Comments around the
	 * replaced name are kept in front of the statement as well.
	 */
	private void moveComments(InlineCandidate candidate) {
		LocalVariableDeclaration v = candidate.getVariable();
		VariableDeclarationStatement declaration = v.getDeclarationStatement();

		Expression expression = v.getInitializer();
		Statement statement = candidate.getStatement();

		SimpleName name = candidate.getName();

		CommentRewriter commentRewriter = getCommentRewriter();

		List<Comment> declarationComments = commentRewriter.findRelatedComments(declaration);

		List<Comment> expressionComments = commentRewriter.findRelatedComments(expression);
		// the comments of the expression move together with it
		declarationComments.removeAll(expressionComments);

		commentRewriter.saveBeforeStatement(statement, declarationComments);
		commentRewriter.saveBeforeStatement(statement, commentRewriter.findRelatedComments(name));

	}
}
