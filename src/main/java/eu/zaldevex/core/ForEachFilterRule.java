/*
 * Turns a forEach whose block lambda holds an if statement with no else work and a condition using
 * the lambda parameter into a filter call carrying the condition, followed by forEach over the
 * then branch. visit performs the pattern checks in order and returns on the first mismatch,
 * leaving the code unchanged. For a collection receiver it inserts stream() first.
 * createChainedCall builds both the filter and the forEach calls. moveComments gathers the
 * comments of the removed lambda, block and if, and places them before the enclosing statement.
 */
package eu.zaldevex.core;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.Comment;
import org.eclipse.jdt.core.dom.EmptyStatement;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.IfStatement;
import org.eclipse.jdt.core.dom.LambdaExpression;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.Statement;
import org.eclipse.jdt.core.dom.VariableDeclaration;
import org.eclipse.jdt.core.dom.rewrite.ListRewrite;

/**
 * Matches nodes of the format
 * 
 * <pre>
 * <code>
 * numbers.forEach(i -> {
 * 	if (i > 50) {
 * 		System.out.println(i);
 * 	}
 * });
 * </code>
 * </pre>
 * 
 * and transforms them to
 * 
 * <pre>
 * <code>
 * numbers.stream()
 * 	.filter(i -> i > 50)
 * 	.forEach(i -> {
 * 		System.out.println(i);
 * 	});
 * </code>
 * </pre>
 *
 */
public class ForEachFilterRule extends StreamForEachMatcher implements InvocationVariableListener {

	public boolean visit(MethodInvocation invocation) {
		boolean collection = false;
		// Collections have forEach but no filter, so this flag decides whether stream() is
		// inserted between the receiver and filter.
		if (isCollectionForEach(invocation)) {
			collection = true;
		} else if (!isStreamForEach(invocation)) {
			return true;
		}
		Optional<LambdaExpression> lambdaOp = eu.zaldevex.rules.api.NodeUtils.findSingleInvocationArgument(invocation, LambdaExpression.class);
		if (!lambdaOp.isPresent()) {
			return true;
		}
		LambdaExpression expression = lambdaOp.get();
		VariableDeclaration lambdaParameter = eu.zaldevex.rules.api.NodeUtils.findSingletonListElement(expression.parameters(), VariableDeclaration.class)
			.orElse(null);
		// Exactly one lambda parameter and a block body are required; an expression lambda such as
		// i -> print(i) holds no if statement to extract.
		if (lambdaParameter == null || !(expression.getBody() instanceof Block)) {
			return true;
		}
		Block body = (Block) expression.getBody();
		// The if is taken from the block's statement list through findSingletonListElement, and a
		// null result ends the match.
		IfStatement ifStatement = eu.zaldevex.rules.api.NodeUtils.findSingletonListElement(body.statements(), IfStatement.class)
			.orElse(null);
		if (ifStatement == null) {
			return true;
		}
		Expression condition = ifStatement.getExpression();
		SimpleName lambdaName = lambdaParameter.getName();
		// An else with real statements cannot be expressed by filter, and a condition that never
		// mentions the parameter does not depend on the element, so both cases are left alone; i >
		// 50 references i and passes.
		if (!isEmptyElse(ifStatement.getElseStatement()) || !referencesName(lambdaName, condition)) {
			return true;
		}
		VariableDeclaration copyLambdaParameter = (VariableDeclaration) ASTNode.copySubtree(astRewrite.getAST(), lambdaParameter);
		LambdaExpression filterLambda = LambdaUtils.createLambda(astRewrite, copyLambdaParameter, condition);
		// createCopyTarget places the existing receiver, e.g. numbers, at the start of the new
		// chain without rebuilding it.
		Expression sourceCopy = (Expression) astRewrite.createCopyTarget(invocation.getExpression());
		Expression source;
		if (collection) {
			MethodInvocation streamCall = astRewrite.getAST().newMethodInvocation();
			SimpleName streamMethodName = astRewrite.getAST().newSimpleName("stream");
			streamCall.setName(streamMethodName);
			streamCall.setExpression(sourceCopy);
			source = streamCall;
		} else {
			source = sourceCopy;
		}
		SimpleName filterMethodName = astRewrite.getAST().newSimpleName("filter");
		MethodInvocation filterCall = createChainedCall(source, filterMethodName, filterLambda);
		// The same copied parameter serves the forEach lambda, so both lambdas keep the original
		// name i; if createLambda yields null, no replacement is queued.
		LambdaExpression forEachLambda = LambdaUtils.createLambda(astRewrite, copyLambdaParameter, ifStatement.getThenStatement());
		if (forEachLambda == null) {
			return true;
		}
		SimpleName forEachMethodName = astRewrite.getAST().newSimpleName("forEach");
		MethodInvocation forEachCall = createChainedCall(filterCall, forEachMethodName, forEachLambda);
		astRewrite.replace(invocation, forEachCall, null);

		// Runs after the replacement is queued, so the comments of the dropped lambda, block and
		// if are kept before the enclosing statement.
		moveComments(invocation, expression, body, ifStatement);
		onInvocationWithVariable(invocation, condition, lambdaParameter);
		onRewrite();
		return true;
	}

	protected void moveComments(MethodInvocation invocation, LambdaExpression expression, Block body, IfStatement ifStatement) {
	
		eu.zaldevex.rules.api.CommentRewriter commentRewriter = getCommentRewriter();
	
		// Comments are gathered in this order: around the lambda, inside the block, around the if,
		// then at the block end; they are saved in that order before the enclosing statement.
		List<Comment> delayedComments = collectCommentsOutside(expression);
	
		delayedComments.addAll(commentRewriter.findInnerBlockComments(body));
	
		delayedComments.addAll(collectCommentsOutside(ifStatement));
	
		delayedComments.addAll(commentRewriter.findBlockEndComments(body));
	
		Statement outerCommentedNode = eu.zaldevex.rules.api.NodeUtils.getSpecificAncestor(invocation, Statement.class);
	
		commentRewriter.saveBeforeStatement(outerCommentedNode, delayedComments);
	}

	private List<Comment> collectCommentsOutside(ASTNode node) {
		eu.zaldevex.rules.api.CommentRewriter comentRewriter = getCommentRewriter();
		// Comments already rewritten for this node are filtered out so none is moved twice.
		return comentRewriter.findRelatedComments(node)
			.stream()
			.filter(c -> !comentRewriter.isRewritten(c, node))
			.collect(Collectors.toList());

	}

	private MethodInvocation createChainedCall(Expression source, SimpleName methodName, LambdaExpression lambdaExpression) {
		MethodInvocation call = astRewrite.getAST().newMethodInvocation();
		call.setExpression(source);
		call.setName(methodName);
		ListRewrite listRewrite = astRewrite.getListRewrite(call, MethodInvocation.ARGUMENTS_PROPERTY);
		listRewrite.insertFirst(lambdaExpression, null);
		return call;
	}

	private boolean referencesName(SimpleName name, Expression expression) {
		eu.zaldevex.rules.api.NameUsageFinder nameUsageFinder = new eu.zaldevex.rules.api.NameUsageFinder(name);
		expression.accept(nameUsageFinder);
		return !nameUsageFinder.getUsages().isEmpty();
	}

	/**
	 * No else, else ; and else { ; } count as empty; else { x(); } or an else-if counts as not
	 * empty.
	 */
	private boolean isEmptyElse(Statement elseStatement) {
		if (elseStatement == null) {
			return true;
		}
		if (elseStatement instanceof Block) {
			List<Statement> statements = eu.zaldevex.rules.api.NodeUtils.convertToTypedList(((Block) elseStatement).statements(), Statement.class);
			return statements.stream()
				.filter(statement -> !(statement instanceof EmptyStatement))
				.findFirst()
				.map(s -> false)
				.orElse(true);

		}
		if (elseStatement instanceof EmptyStatement) {
			return true;
		}
		return false;
	}

}
