package eu.zaldevex.core;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.BreakStatement;
import org.eclipse.jdt.core.dom.EnhancedForStatement;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ExpressionStatement;
import org.eclipse.jdt.core.dom.IBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.IfStatement;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.ParenthesizedExpression;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.Statement;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.VariableDeclarationStatement;

import eu.zaldevex.rules.api.AbstractImportRewriteVisitor;
import eu.zaldevex.rules.api.AnnotationMatcher;
import eu.zaldevex.rules.api.AstNodeFactory;
import eu.zaldevex.rules.api.NameUsageFinder;
import eu.zaldevex.rules.api.NodeUtils;

/**
 * Base of the visitors that turn an enhanced for loop into a stream: the gates
 * a loop must pass, helpers for the rewrite, and the hooks a resolver
 * overrides to report a replaced loop.
 */
public abstract class AbstractASTRewriteRule extends AbstractImportRewriteVisitor {

	private static final String JAVA_LANG_PREFIX = "java.lang."; //$NON-NLS-1$
	private static final String STREAM = "stream"; //$NON-NLS-1$

	/**
	 * @return true when the iterated expression has no type binding or a raw
	 *         type, so there is no element type to stream
	 */
	protected boolean isUnsupportedLoopExpression(Expression iterated) {
		ITypeBinding binding = iterated.resolveTypeBinding();
		return binding == null || binding.isRawType();
	}

	/**
	 * @return true when the loop variable's type cannot become a lambda
	 *         parameter, or is neither the element type of the iterated
	 *         expression nor that type's primitive
	 */
	protected boolean isUnsupportedParameterType(Type loopVariableType) {
		if (StreamForEachMatcher.isUnsupportedType(loopVariableType)
				|| !(loopVariableType.getParent()
					.getParent() instanceof EnhancedForStatement)) {
			return true;
		}
		ITypeBinding variableType = loopVariableType.resolveBinding();
		ITypeBinding iteratedType = ((EnhancedForStatement) loopVariableType.getParent()
			.getParent()).getExpression()
				.resolveTypeBinding();
		ITypeBinding elementType = null;
		if (iteratedType != null && iteratedType.isArray()) {
			elementType = iteratedType.getComponentType();
		} else if (iteratedType != null && iteratedType.getTypeArguments().length == 1) {
			elementType = iteratedType.getTypeArguments()[0];
		}
		if (elementType == null) {
			return true;
		}
		boolean isUnboxed = variableType.isPrimitive() && elementType.getQualifiedName()
			.equals(JAVA_LANG_PREFIX + AnnotationMatcher.getWrapperSimpleName(variableType));
		return !AnnotationMatcher.isSameType(variableType, elementType) && !isUnboxed;
	}

	/**
	 * @return false for a missing, recovered or raw binding
	 */
	protected boolean isSupportedTypeBinding(ITypeBinding binding) {
		return binding != null && !binding.isRecovered() && !binding.isRawType();
	}

	/**
	 * @return true when the loop body uses an outside local that a lambda cannot
	 *         capture
	 */
	protected boolean containsUnsupportedNodes(Block loopBody) {
		EnhancedForStatement loop = (EnhancedForStatement) loopBody.getParent();
		EffectivelyFinalVariableCollector collector = new EffectivelyFinalVariableCollector(loop.getParameter()
			.getName());
		loopBody.accept(collector);
		return collector.hasCandidates();
	}

	/**
	 * @return the body's only statement (bare or in a block) when it is an
	 *         expression statement
	 */
	protected Optional<ExpressionStatement> findBodyExpressionStatement(EnhancedForStatement loop) {
		Statement body = loop.getBody();
		if (body instanceof Block) {
			List<?> statements = ((Block) body).statements();
			body = statements.size() == 1 ? (Statement) statements.get(0) : null;
		}
		return body instanceof ExpressionStatement ? Optional.of((ExpressionStatement) body) : Optional.empty();
	}

	/**
	 * @return the accumulator of a statement {@code acc += x}, where x is the loop
	 *         variable and acc a variable
	 */
	protected Optional<SimpleName> findAccumulatorName(SingleVariableDeclaration loopVariable,
			ExpressionStatement statement) {
		if (!(statement.getExpression() instanceof Assignment)) {
			return Optional.empty();
		}
		Assignment assignment = (Assignment) statement.getExpression();
		Expression left = assignment.getLeftHandSide();
		Expression right = assignment.getRightHandSide();
		if (assignment.getOperator() != Assignment.Operator.PLUS_ASSIGN || !(left instanceof SimpleName)
				|| !(right instanceof SimpleName) || !((SimpleName) right).getIdentifier()
					.equals(loopVariable.getName()
						.getIdentifier())) {
			return Optional.empty();
		}
		IBinding binding = ((SimpleName) left).resolveBinding();
		if (binding == null || binding.getKind() != IBinding.VARIABLE) {
			return Optional.empty();
		}
		return Optional.of((SimpleName) left);
	}

	/**
	 * Removes the fragment, or the whole statement when it is its only fragment.
	 */
	protected void removeFragment(VariableDeclarationStatement statement, VariableDeclarationFragment fragment) {
		if (statement.fragments()
			.size() == 1) {
			astRewrite.remove(statement, null);
		} else {
			astRewrite.getListRewrite(statement, VariableDeclarationStatement.FRAGMENTS_PROPERTY)
				.remove(fragment, null);
		}
	}

	/**
	 * @return a copy of the iterated expression that can be the receiver of
	 *         {@code stream()}, parenthesized where needed
	 */
	protected Expression createStreamSourceExpression(Expression iterated) {
		Expression copy = (Expression) astRewrite.createCopyTarget(iterated);
		switch (iterated.getNodeType()) {
		case ASTNode.CAST_EXPRESSION:
		case ASTNode.CONDITIONAL_EXPRESSION:
		case ASTNode.ASSIGNMENT:
		case ASTNode.INFIX_EXPRESSION:
			ParenthesizedExpression parenthesized = iterated.getAST()
				.newParenthesizedExpression();
			parenthesized.setExpression(copy);
			return parenthesized;
		default:
			return copy;
		}
	}

	/**
	 * @return true when the loop passes the gates of a stream rewrite: a typed,
	 *         non-raw Collection is iterated with a variable of its element
	 *         type
	 */
	protected boolean isStreamableLoop(EnhancedForStatement loop) {
		Expression iterated = loop.getExpression();
		Type parameterType = loop.getParameter()
			.getType();
		if (isUnsupportedLoopExpression(iterated) || isUnsupportedParameterType(parameterType)) {
			return false;
		}
		ITypeBinding iteratedType = iterated.resolveTypeBinding();
		return AnnotationMatcher.matchesAnyType(iteratedType, Collections.singletonList(Collection.class.getName()))
				&& isSupportedTypeBinding(parameterType.resolveBinding()) && isSupportedTypeBinding(iteratedType);
	}

	/**
	 * @return {@code iterated.stream().methodName(x -> lambdaBody)}, x being the
	 *         loop variable
	 */
	protected MethodInvocation createStreamInvocation(EnhancedForStatement loop, String methodName,
			ASTNode lambdaBody) {
		AST ast = loop.getAST();
		MethodInvocation stream = AstNodeFactory.createMethodInvocation(ast,
				createStreamSourceExpression(loop.getExpression()), ast.newSimpleName(STREAM));
		return AstNodeFactory.createMethodInvocation(ast, stream, ast.newSimpleName(methodName),
				AstNodeFactory.createLambdaExpression(ast, lambdaBody, loop.getParameter()
					.getName()
					.getIdentifier()));
	}

	/**
	 * Finds the body {@code if (condition) { variable = value; break; }} of a
	 * search loop, whose condition captures only effectively final locals and
	 * handles its checked exceptions.
	 *
	 * @return the assignment, empty when the loop has another shape
	 */
	protected Optional<Assignment> findAssignmentBeforeBreak(EnhancedForStatement loop) {
		Statement body = loop.getBody();
		if (body instanceof Block) {
			body = NodeUtils.findSingleBlockStatement((Block) body, Statement.class)
				.orElse(null);
		}
		if (!(loop.getParent() instanceof Block) || !(body instanceof IfStatement)
				|| ((IfStatement) body).getElseStatement() != null
				|| !(((IfStatement) body).getThenStatement() instanceof Block)) {
			return Optional.empty();
		}
		IfStatement ifStatement = (IfStatement) body;
		List<Statement> thenStatements = NodeUtils
			.convertToTypedList(((Block) ifStatement.getThenStatement()).statements(), Statement.class);
		if (thenStatements.size() != 2 || !(thenStatements.get(0) instanceof ExpressionStatement)
				|| !(thenStatements.get(1) instanceof BreakStatement)
				|| ((BreakStatement) thenStatements.get(1)).getLabel() != null) {
			return Optional.empty();
		}
		Expression expression = ((ExpressionStatement) thenStatements.get(0)).getExpression();
		if (!(expression instanceof Assignment) || ((Assignment) expression).getOperator() != Assignment.Operator.ASSIGN
				|| !(((Assignment) expression).getLeftHandSide() instanceof SimpleName)) {
			return Optional.empty();
		}
		EffectivelyFinalVariableCollector collector = new EffectivelyFinalVariableCollector(loop.getParameter()
			.getName());
		ifStatement.getExpression()
			.accept(collector);
		if (collector.hasCandidates() || !EscapeChecker.isConfinedTo(ifStatement.getExpression(), ifStatement)) {
			return Optional.empty();
		}
		return Optional.of((Assignment) expression);
	}

	/**
	 * @return the fragment declaring the variable in a statement before the loop
	 *         in the loop's block, when the variable is not used between that
	 *         statement and the loop
	 */
	protected Optional<VariableDeclarationFragment> findDeclarationBefore(SimpleName variable,
			EnhancedForStatement loop) {
		List<Statement> statements = NodeUtils.convertToTypedList(((Block) loop.getParent()).statements(),
				Statement.class);
		VariableDeclarationFragment declaration = null;
		for (Statement statement : statements.subList(0, statements.indexOf(loop))) {
			NameUsageFinder finder = new NameUsageFinder(variable);
			statement.accept(finder);
			List<SimpleName> usages = finder.getUsages();
			if (declaration != null && !usages.isEmpty()) {
				return Optional.empty();
			}
			if (usages.size() == 1 && usages.get(0)
				.getLocationInParent() == VariableDeclarationFragment.NAME_PROPERTY
					&& statement instanceof VariableDeclarationStatement) {
				declaration = (VariableDeclarationFragment) usages.get(0)
					.getParent();
			}
		}
		return Optional.ofNullable(declaration)
			.filter(fragment -> fragment.getInitializer() != null);
	}

	/**
	 * Replaces the loop by a declaration {@code T name = initializer;} of the
	 * variable that the fragment declared, and removes the fragment.
	 */
	protected void replaceWithDeclaration(EnhancedForStatement loop, VariableDeclarationFragment fragment,
			Expression initializer) {
		AST ast = loop.getAST();
		VariableDeclarationStatement oldStatement = (VariableDeclarationStatement) fragment.getParent();
		VariableDeclarationFragment newFragment = ast.newVariableDeclarationFragment();
		newFragment.setName(ast.newSimpleName(fragment.getName()
			.getIdentifier()));
		newFragment.setInitializer(initializer);
		VariableDeclarationStatement newStatement = ast.newVariableDeclarationStatement(newFragment);
		newStatement.setType((Type) astRewrite.createCopyTarget(oldStatement.getType()));
		astRewrite.replace(loop, newStatement, null);
		removeFragment(oldStatement, fragment);
	}

	/**
	 * Called when a loop has been rewritten; resolvers override it to report
	 * the loop.
	 */
	protected void createFix(EnhancedForStatement loop) {
		/* Consume event. */
	}

	/**
	 * Called when a loop has been replaced; resolvers override it to report the
	 * loop.
	 */
	protected void reportFinding(EnhancedForStatement loop) {
		/* Consume event. */
	}
}
