/*
 * Saves comments from an if statement that is about to be replaced, so they reappear before the
 * statement through the shared CommentRewriter. When the kept part is an expression, every comment
 * inside the if except those inside that expression is saved. Otherwise several groups are saved
 * in a fixed order: the if's related comments, the comments that belong only to the if itself, the
 * comments of the invocation outside its receiver, and the related comments of the given
 * statements. Each subtraction helper removes items from the list returned by the rewriter.
 */
package eu.zaldevex.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.Comment;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.IfStatement;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.Statement;

import eu.zaldevex.rules.api.CommentRewriter;

public class IfStatementCommentMover {
	
	private CommentRewriter rewriter;

	public IfStatementCommentMover(CommentRewriter rewriter) {
		this.rewriter = rewriter;
	}

	public void moveComments(MethodInvocation mi, IfStatement ifStatement, ASTNode expr, List<ASTNode> stmtNodes) {
		// Comments inside the kept expression are left out because they travel with the expression
		// itself.
		if(expr instanceof Expression) {
			List<Comment> commentsExceptNode = getCommentsExceptNode(ifStatement, expr);
			rewriter.saveBeforeStatement(ifStatement, commentsExceptNode);
			return;
		}
		rewriter.saveRelatedComments(ifStatement);
		List<Comment> ifOnlyComments = getIfOnlyComments(ifStatement);
		rewriter.saveBeforeStatement(ifStatement, ifOnlyComments);
		List<Comment> invComments = getInvocationOnlyComments(mi);
		rewriter.saveBeforeStatement(ifStatement, invComments);
		List<Comment> stmtComments = stmtNodes.stream()
			.map(rewriter::findRelatedComments)
			.flatMap(Collection::stream)
			.collect(Collectors.toList());
		rewriter.saveBeforeStatement(ifStatement, stmtComments);
	}

	/**
	 * Removes the node's comments from the list of all comments found inside the if statement.
	 */
	private List<Comment> getCommentsExceptNode(IfStatement ifStatement, ASTNode node) {
		List<Comment> allComments = rewriter.findInternalComments(ifStatement);
		List<Comment> nodeComments = rewriter.findInternalComments(node);
		allComments.removeAll(nodeComments);
		return allComments;
	}
	
	/**
	 * Keeps the invocation's own comments by dropping those that belong to its receiver
	 * expression.
	 */
	private List<Comment> getInvocationOnlyComments(MethodInvocation mi) {
		List<Comment> allComments = rewriter.findInternalComments(mi);
		// This assumes the invocation has a receiver, because its expression is passed straight to
		// the rewriter.
		Expression optionalExpr = mi.getExpression();
		List<Comment> optionalComments = rewriter.findInternalComments(optionalExpr);
		allComments.removeAll(optionalComments);
		return allComments;
	}

	/**
	 * Subtracts the comments found inside the condition, the then branch and, if present, the else
	 * branch, leaving only comments on the if construct itself.
	 */
	private List<Comment> getIfOnlyComments(IfStatement ifStatement) {
		List<Comment> allComments = rewriter.findRelatedComments(ifStatement);
		List<Comment> thenStatementOnly = rewriter.findInternalComments(ifStatement.getThenStatement());
		List<Comment> exprStatementOnly = rewriter.findInternalComments(ifStatement.getExpression());
		List<Comment> elseStatementOnly = new ArrayList<>();
		Statement elseStatement = ifStatement.getElseStatement();
		if(elseStatement != null) {
			elseStatementOnly.addAll(rewriter.findInternalComments(elseStatement));
		}
		List<Comment> ifOnlyComments = new ArrayList<>();
		ifOnlyComments.addAll(allComments);
		ifOnlyComments.removeAll(thenStatementOnly);
		ifOnlyComments.removeAll(exprStatementOnly);
		ifOnlyComments.removeAll(elseStatementOnly);
		return ifOnlyComments;
	}

}
