/*
 * Rewrites statements of the form `items.removeAll(items);` into `items.clear();` when the
 * receiver is a plain name whose type AnnotationMatcher matches against java.util.Collection.
 * visit(MethodInvocation) filters on method name, receiver shape, statement position and type. It
 * then requires the single argument to be the same name and builds a clear() call on a move target
 * of the receiver. Finally it records the rewrite, marks the call handled and saves the call's
 * remaining comments before its statement.
 */
package eu.zaldevex.core;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jdt.core.dom.ASTMatcher;
import org.eclipse.jdt.core.dom.Comment;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ExpressionStatement;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.Statement;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import eu.zaldevex.rules.api.AbstractASTRuleVisitor;
import eu.zaldevex.rules.api.AnnotationMatcher;
import eu.zaldevex.rules.api.AstNodeFactory;
import eu.zaldevex.rules.api.CommentRewriter;
import eu.zaldevex.rules.api.NodeUtils;

@SuppressWarnings("nls")
public class RemoveAllToClearVisitor extends AbstractASTRuleVisitor implements MethodCallHandler {

	private static final Logger logger = LoggerFactory.getLogger(RemoveAllToClearVisitor.class);
	private static String collectionTypeName = Collection.class.getName();
	private ASTMatcher matcher = new ASTMatcher();

	@Override
	public boolean visit(MethodInvocation node) {
		// Only stand-alone calls qualify, since removeAll returns a boolean that clear() does not;
		// `changed = items.removeAll(items)` is skipped.
		if (!StringUtils.equals("removeAll", node.getName()
			.getFullyQualifiedName())
				|| !(node.getExpression() instanceof SimpleName)
				|| node.getLocationInParent() != ExpressionStatement.EXPRESSION_PROPERTY
				|| !AnnotationMatcher
					.matchesAnyType(node.getExpression()
						.resolveTypeBinding(), Collections.singletonList(collectionTypeName))) {
			return true;
		}

		List<Object> arguments = (List<Object>) node.arguments();
		/*
		 * only one argument, which is the receiver itself
		 */
		if (arguments.size() == 1 && arguments.get(0) instanceof SimpleName) {
			// ASTMatcher compares simple names by identifier, so `a.removeAll(a)` matches but
			// `a.removeAll(b)` does not.
			if (matcher.match((SimpleName) arguments.get(0), node.getExpression())) {
				logger.debug("replace statement");
				SimpleName clear = node.getAST()
					.newSimpleName("clear");
				Expression moveTarget = (Expression) astRewrite.createMoveTarget(node.getExpression());
				MethodInvocation clearInvocation = AstNodeFactory.createMethodInvocation(node.getAST(), moveTarget, clear);

				astRewrite.replace(node, clearInvocation, null);
				onRewrite();
				trackedCallHandled(node);
				saveComments(node);
			}
		}
		return true;

	}

	@SuppressWarnings({ "unchecked", "nls" })
	private void saveComments(MethodInvocation node) {
		CommentRewriter commentRewriter = getCommentRewriter();
		// Comments attached to the receiver move with it, so only the other comments of the call,
		// such as those around the argument, are saved before the enclosing statement.
		List<Comment> allComments = commentRewriter.findRelatedComments(node);
		allComments.removeAll(commentRewriter.findRelatedComments(node.getExpression()));
		Statement statement = NodeUtils.getSpecificAncestor(node, Statement.class);
		commentRewriter.saveBeforeStatement(statement, allComments);

	}
}
