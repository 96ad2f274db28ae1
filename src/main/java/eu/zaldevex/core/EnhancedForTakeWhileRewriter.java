/*
 * Rewrites an enhanced for loop over a collection whose body starts with an unlabeled break guard
 * into collection.stream().takeWhile(element -> condition).forEach(element -> rest). visit runs a
 * chain of checks and returns at the first one that fails, which leaves the loop untouched. Only
 * when all checks pass does it build the replacement, record it in astRewrite, move the loop's own
 * comments in front of it and report the finding. The guard condition is passed through
 * ConditionRewriter.rewriteCondition before it becomes the takeWhile lambda, and the remaining
 * body statements are moved into the forEach lambda.
 */
package eu.zaldevex.core;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.BreakStatement;
import org.eclipse.jdt.core.dom.Comment;
import org.eclipse.jdt.core.dom.EnhancedForStatement;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ExpressionStatement;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.IfStatement;
import org.eclipse.jdt.core.dom.LambdaExpression;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.Statement;
import org.eclipse.jdt.core.dom.Type;

import eu.zaldevex.rules.api.AnnotationMatcher;
import eu.zaldevex.rules.api.AstNodeFactory;
import eu.zaldevex.rules.api.CommentRewriter;
import eu.zaldevex.rules.api.ConditionRewriter;
import eu.zaldevex.rules.api.NameUsageFinder;
import eu.zaldevex.rules.api.NodeUtils;

public class EnhancedForTakeWhileRewriter extends AbstractASTRewriteRule {

	/**
	 * Every path returns true, so loops nested in this one are still visited.
	 */
	public boolean visit(EnhancedForStatement loopStatement) {
		if (isUnsupportedLoopExpression(loopStatement.getExpression())) {
			return true;
		}
		
		SingleVariableDeclaration parameter = loopStatement.getParameter();
		Type parameterType = parameter.getType();
		if (isUnsupportedParameterType(parameterType)) {
			return true;
		}
		
		Expression collection = loopStatement.getExpression();
		ITypeBinding parameterBinding = parameterType.resolveBinding();
		ITypeBinding collectionBinding = collection.resolveTypeBinding();
		
		if (parameterBinding == null || collectionBinding == null) {
			return true;
		}
		
		// The collection is accepted if AnnotationMatcher matches Collection either through
		// isContentOfType or through matchesAnyType.
		boolean isCollectionOrList = AnnotationMatcher.isContentOfType(collectionBinding, Collection.class.getName()) 
				|| AnnotationMatcher.matchesAnyType(collectionBinding, Collections.singletonList(Collection.class.getName()));
		if (!isCollectionOrList) {
			return true;
		}
		
		
		boolean hasSupportedTypes = isSupportedTypeBinding(parameterBinding) && isSupportedTypeBinding(collectionBinding);
		if (!hasSupportedTypes) {
			return true;
		}
		
		Statement body = loopStatement.getBody();
		if (body.getNodeType() != ASTNode.BLOCK) {
			return true;
		}
		
		Block bodyBlock = (Block) body;
		if (containsUnsupportedNodes(bodyBlock)) {
			return true;
		}
		
		List<Statement> statements = NodeUtils.convertToTypedList(bodyBlock.statements(), Statement.class);
		// At least two statements are needed: the guard plus at least one statement to move into
		// forEach. createRemainingBody relies on this when it reads the first statement left after
		// the guard.
		if (statements.size() <= 1) {
			return true;
		}
		
		Statement firstStatement = statements.get(0);
		if (!isBreakGuard(firstStatement)) {
			return true;
		}
		
		IfStatement ifStatement = (IfStatement) firstStatement;
		// The guard is checked with EscapeChecker, with the if statement itself as the confining
		// node.
		if (!EscapeChecker.isConfinedTo(firstStatement, ifStatement)) {
			return true;
		}
		
		List<Statement> remainingStatements = statements.subList(1, statements.size());
		
		// These statements end up inside a lambda, where a jump could no longer refer to the loop,
		// so any jump reported by JumpStatementDetector keeps the loop.
		if (hasUnsafeStatements(remainingStatements)) {
			return true;
		}
		
		// Each remaining statement must pass EscapeChecker with the body block as its confining
		// node.
		if (hasStatementReferencing(remainingStatements, bodyBlock)) {
			return true;
		}
		
		// When the collection variable is named inside the body, or the collection is a qualified
		// name, the loop is kept.
		if (isVariableUsedInBlock(bodyBlock, collection) || collection.getNodeType() == ASTNode.QUALIFIED_NAME) {
			return true;
		}
		
		ExpressionStatement streamStatement = buildStreamStatement(parameter.getName(), collection, ifStatement, bodyBlock);
		// The replacement is recorded without an edit group.
		astRewrite.replace(loopStatement, streamStatement, null);
		
		reassignComments(loopStatement, collection, ifStatement);
		
		reportFinding(loopStatement);
		onRewrite();
		return true;
	}

	private boolean hasStatementReferencing(List<Statement> remainingStatements, Block bodyBlock) {
		for (Statement statement : remainingStatements) {
			if (!EscapeChecker.isConfinedTo(statement, bodyBlock)) {
				return true;
			}
		}
		
		return false;
	}

	private void reassignComments(EnhancedForStatement loopStatement, Expression collection, IfStatement ifStatement) {
		CommentRewriter commentRewriter = getCommentRewriter();
		List<Comment> loopComments = commentRewriter.findRelatedComments(loopStatement);
		List<Comment> collectionComments = commentRewriter.findRelatedComments(collection);
		List<Comment> ifComments = commentRewriter.findRelatedComments(ifStatement.getExpression());
		// skip(1) leaves out the guard statement, so only comments of the statements moved into
		// forEach are collected here.
		List<Comment> remainingComments = NodeUtils.convertToTypedList(((Block)loopStatement.getBody()).statements(), Statement.class).stream()
			.skip(1)
			.map(commentRewriter::findRelatedComments)
			.flatMap(List::stream)
			.collect(Collectors.toList());
		
		// Comments tied to the copied collection, the guard condition or the moved statements stay
		// with those nodes. Only the rest of the loop's comments are saved before the new
		// statement, including comments on the if statement outside its condition.
		loopComments.removeAll(collectionComments);
		loopComments.removeAll(ifComments);
		loopComments.removeAll(remainingComments);
		
		commentRewriter.saveBeforeStatement(loopStatement, loopComments);
		
	}

	private boolean isVariableUsedInBlock(Block body, Expression collectionExpression) {
		// Only simple names can be searched for, so for any other collection expression, such as a
		// method call, this check passes.
		if (collectionExpression.getNodeType() != ASTNode.SIMPLE_NAME) {
			return false;
		}
		
		SimpleName collectionName = (SimpleName) collectionExpression;
		NameUsageFinder finder = new NameUsageFinder(collectionName);
		body.accept(finder);
		
		return !finder.getUsages().isEmpty();
	}

	private boolean hasUnsafeStatements(List<Statement> remainingStatements) {
		for (Statement statement : remainingStatements) {
			if (JumpStatementDetector.containsJumpStatement(statement)) {
				return true;
			}
		}
		return false;
	}

	private ExpressionStatement buildStreamStatement(SimpleName elementIdentifier, Expression collectionExpression,
			IfStatement ifStatement, Block body) {
		AST ast = astRewrite.getAST();
		
		MethodInvocation stream = ast.newMethodInvocation();
		stream.setName(ast.newSimpleName("stream")); //$NON-NLS-1$
		// The collection is copied, not moved, because the original loop node is replaced as a
		// whole.
		stream.setExpression((Expression) astRewrite.createCopyTarget(collectionExpression));
		
		MethodInvocation takeWhile = ast.newMethodInvocation();
		takeWhile.setName(ast.newSimpleName("takeWhile")); //$NON-NLS-1$
		takeWhile.setExpression(stream);
		
		Expression guardExpression = ifStatement.getExpression();
		ASTNode rewritten = ConditionRewriter.rewriteCondition(guardExpression, astRewrite);
		// The lambda parameter keeps the loop variable's identifier, so references to the element
		// in the condition still use the same name.
		LambdaExpression takeWhileClosure = AstNodeFactory.createLambdaExpression(ast, rewritten, elementIdentifier.getIdentifier());
		takeWhile.arguments().add(takeWhileClosure);
		
		MethodInvocation forEach = ast.newMethodInvocation();
		forEach.setExpression(takeWhile);
		forEach.setName(ast.newSimpleName("forEach")); //$NON-NLS-1$
		
		Statement remainingBody = createRemainingBody(body);
		LambdaExpression forEachClosure = AstNodeFactory.createLambdaExpression(ast, remainingBody, elementIdentifier.getIdentifier());
		forEach.arguments().add(forEachClosure);
		
		return ast.newExpressionStatement(forEach);
	}

	private Statement createRemainingBody(Block body) {
		AST ast = body.getAST();
		List<Statement> statements = NodeUtils.convertToTypedList(body.statements(), Statement.class);
		statements.remove(0);
		// For example, a body if (c) break; a(); b(); leaves two statements, which are wrapped in
		// a new block. A body if (c) break; a(); leaves a single statement, which is moved as the
		// lambda body directly.
		if (statements.size() > 1) {
			Block newBody = ast.newBlock();
			for (Statement statement : statements) {
				newBody.statements().add((Statement) astRewrite.createMoveTarget(statement));
			}
			return newBody;
		} else {
			return (Statement) astRewrite.createMoveTarget(statements.get(0));
		}
	}

	/**
	 * Checks if the given statement is a break guard, i.e. an {@code if}
	 * statement without an else part whose then part is either an
	 * unlabeled {@code break} statement or a block containing an unlabeled
	 * {@code break} statement:
	 * 
	 * <ul>
	 * <li>{@code if (condition) break;}
	 * <li>{@code if (condition) { break; }}
	 * </ul>
	 * 
	 * @param statement
	 *            to check
	 * 
	 * @return true if the statement is such a guard
	 */
	private boolean isBreakGuard(Statement statement) {
		boolean isIfGuard = statement.getNodeType() == ASTNode.IF_STATEMENT;
		if (!isIfGuard) {
			return false;
		}

		IfStatement ifStatemet = (IfStatement) statement;
		boolean containsElseStatement = ifStatemet.getElseStatement() != null;
		if (containsElseStatement) {
			return false;
		}

		Statement thenBody = ifStatemet.getThenStatement();
		if (thenBody.getNodeType() == ASTNode.BLOCK) {
			Optional<BreakStatement> breakStatement = NodeUtils.findSingleBlockStatement((Block) thenBody,
					BreakStatement.class);
			// The block form is accepted only if findSingleBlockStatement yields a break
			// statement, and that break has no label.
			return breakStatement.isPresent() && breakStatement.get().getLabel() == null;
		} else if (thenBody.getNodeType() == ASTNode.BREAK_STATEMENT) {
			return ((BreakStatement) thenBody).getLabel() == null;
		}
		return false;
	}

}
