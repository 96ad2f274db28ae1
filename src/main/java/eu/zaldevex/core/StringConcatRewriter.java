/*
 * Turns s.concat(t) calls, made on a String receiver with one String argument inside a larger
 * expression, into the infix form s + t. visit collects the candidates in concatInvocations.
 * endVisit runs after a node's children, so in a chain the innermost call is handled first; when
 * its parent is also a candidate, its replacement is parked in pendingReplacements, keyed by the
 * call, until the parent takes it as an operand. Only the outermost call of a chain is replaced in
 * astRewrite.
 */
package eu.zaldevex.core;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.Comment;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.InfixExpression.Operator;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.Statement;

import eu.zaldevex.rules.api.AbstractASTRuleVisitor;
import eu.zaldevex.rules.api.AnnotationMatcher;
import eu.zaldevex.rules.api.AstNodeFactory;
import eu.zaldevex.rules.api.CommentRewriter;
import eu.zaldevex.rules.api.NodeUtils;

public class StringConcatRewriter extends AbstractASTRuleVisitor {

	private static final String stringClassName = String.class.getName();

	/**
	 * Contains the found {@link MethodInvocation}s of "concat" calls
	 */
	private Set<MethodInvocation> concatInvocations = new HashSet<>();

	/**
	 * Contains the nested pending replacement concatenation expressions
	 */
	private Map<MethodInvocation, Expression> pendingReplacements = new HashMap<>();

	@Override
	public boolean visit(MethodInvocation node) {
		List<String> types = toTypeNameList(new String[] { stringClassName });

		// A concat call that forms a whole expression statement is skipped, since an infix
		// expression such as a + b; is not a valid Java statement.
		if (StringUtils.equals("concat", node.getName().getFullyQualifiedName()) //$NON-NLS-1$
				&& node.getExpression() != null
				&& AnnotationMatcher.matchesAnyType(node.getExpression().resolveTypeBinding(), types)
				&& ASTNode.EXPRESSION_STATEMENT != node.getParent()
				.getNodeType()
				&& node.arguments()
				.size() == 1
				&& AnnotationMatcher
				.matchesAnyType(((Expression) node.arguments()
						.get(0)).resolveTypeBinding(), types)) {
			// Calls with comments that need preserving are left as they are; a chain around such a
			// call still converts and moves the call as an operand.
			if (!NodeUtils.hasCommentsToPreserve(node, this.getCommentRewriter())) {
				concatInvocations.add(node);
			}
		}
		return true;
	}

	@Override
	public void endVisit(MethodInvocation methodInvocation) {

		if (!concatInvocations.contains(methodInvocation)) {
			return;
		}

		Expression concatenatedExpression = methodInvocation.getExpression();
		Expression concatenatingExpression = (Expression) methodInvocation
				.arguments()
				.get(0);
		Expression concatenatedRewriteExpression;
		// For a.concat(b).concat(c), the inner call is handled first and parked as a + b; the
		// outer call finds its receiver among the pending keys and builds the sum of that parked
		// expression and c.
		if (pendingReplacements.containsKey(concatenatedExpression)) {
			/* if nesting exists, opening replacement expression is used to concat */
			concatenatedRewriteExpression = pendingReplacements
					.remove(concatenatedExpression);
		} else {
			concatenatedRewriteExpression = (Expression) astRewrite
					.createMoveTarget(concatenatedExpression);
		}
		Expression concatenatingRewriteExpression;
		if (pendingReplacements.containsKey(concatenatingExpression)) {
			/* if nesting exists, opening replacement expression is used to concat */
			concatenatingRewriteExpression = pendingReplacements
					.remove(concatenatingExpression);
		} else {
			concatenatingRewriteExpression = (Expression) astRewrite
					.createCopyTarget(concatenatingExpression);
		}
		Expression concatReplacement = AstNodeFactory.createInfixExpression(methodInvocation.getAST(),
				Operator.PLUS,
				concatenatedRewriteExpression, concatenatingRewriteExpression);

		if (concatInvocations.contains(methodInvocation.getParent())) {
			pendingReplacements.put(methodInvocation, concatReplacement);
		} else {
			// Parentheses keep the sum intact when the result is the receiver or an argument of
			// another call, so a.concat(b).length() becomes (a + b).length().
			if (methodInvocation.getParent() instanceof MethodInvocation) {
				concatReplacement = AstNodeFactory.createParenthesizedExpression(methodInvocation.getAST(), concatReplacement);
			}
			astRewrite.replace(methodInvocation, concatReplacement, null);

			transferComments(methodInvocation, concatenatedExpression, concatenatingExpression);

			onRewrite();
		}

		// Removing the handled call lets the emptiness check below tell when no candidate is left
		// open.
		concatInvocations.remove(methodInvocation);

		if (concatInvocations.isEmpty()) {
			pendingReplacements.keySet()
					.forEach(concatInv -> {
						astRewrite.replace(concatInv, pendingReplacements.remove(concatInv), null);
						this.getCommentRewriter().saveRelatedComments(concatInv);
						onRewrite();
					});
		}
	}

	private void transferComments(MethodInvocation methodInvocation, Expression concatenatedExpression,
			Expression concatenatingExpression) {
		/* comments of the operands move with them, the remaining ones are saved before the statement */
		CommentRewriter commentRewriter = this.getCommentRewriter();
		List<Comment> comments = commentRewriter.findRelatedComments(methodInvocation);
		List<Comment> concatenatingComments = commentRewriter.findRelatedComments(concatenatingExpression);
		List<Comment> concatenatedComments = commentRewriter.findRelatedComments(concatenatedExpression);
		comments.removeAll(concatenatingComments);
		comments.removeAll(concatenatedComments);
		commentRewriter.saveBeforeStatement(
				NodeUtils
				.getSpecificAncestor(methodInvocation, Statement.class),
				comments);
	}

}
