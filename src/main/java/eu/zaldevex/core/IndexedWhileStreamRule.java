/*
 * Classifies each while loop by its condition and hands candidates to the inherited analysis
 * methods. A condition that reduces to a name of the tracked iterator type goes to
 * analyzeIteratorLoop. An index < bound condition goes to analyzeIndexedLoop with a visitor
 * factory chosen by the kind of bound. endVisit calls applyReplacement once the loop's body has
 * been visited. The comments carried along with a replacement are only those related to the loop
 * condition.
 */
package eu.zaldevex.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.Comment;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.InfixExpression;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.QualifiedName;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.Statement;
import org.eclipse.jdt.core.dom.WhileStatement;

import eu.zaldevex.rules.api.AnnotationMatcher;
import eu.zaldevex.rules.api.CommentRewriter;
import eu.zaldevex.rules.api.NodeUtils;

/**
 * Analyses {@code while}-Loops that are controlled either by a single variable
 * of the tracked type or by an index compared with {@code <} to a method
 * invocation or a qualified name.
 *
 */
public class IndexedWhileStreamRule extends AbstractCommentCollectingRule {

	public IndexedWhileStreamRule() {
		// These maps are inherited fields, and they must exist before the first visit.
		candidateLoops = new HashMap<>();
		loopReplacements = new HashMap<>();
	}

	@Override
	public boolean visit(WhileStatement node) {
		if (isExcludedLoop(node)) {
			return true;
		}

		Expression expression = node.getExpression();
		if (expression == null) {
			return true;
		}

		SimpleName iteratorName = NodeUtils.extractSimpleName(expression);
		// The iterator check comes first, so a condition that extractSimpleName reduces to a name
		// of the tracked type never reaches the < analysis.
		if (iteratorName != null && AnnotationMatcher.isContentOfTypes(iteratorName.resolveTypeBinding(),
				toTypeNameList(new String[] { iteratorTypeName }))) {
			analyzeIteratorLoop(node, iteratorName);
		} else if (ASTNode.INFIX_EXPRESSION == expression.getNodeType()) {
			handleLessThanLoop(node, expression);
		}
		return true;
	}

	private void handleLessThanLoop(WhileStatement node, Expression expression) {
		InfixExpression infix = (InfixExpression) expression;

		Expression rightOperand = infix.getRightOperand();
		Expression leftOperand = infix.getLeftOperand();
		// Only the form name < bound is handled; bound > name, <=, or a non-name left operand are
		// left alone.
		if (InfixExpression.Operator.LESS.equals(infix.getOperator()) && ASTNode.SIMPLE_NAME == leftOperand.getNodeType()) {
			SimpleName indexName = (SimpleName) leftOperand;

			// A method-invocation bound (for example list.size()) uses MethodBoundWhileVisitor,
			// while a qualified-name bound (for example array.length) uses FieldBoundWhileVisitor.
			// Any other bound is ignored.
			if (ASTNode.METHOD_INVOCATION == rightOperand.getNodeType()) {
				WhileVisitorFactory<WhileStatement> factory = (name, array, whileStatement, scopeBlock) -> new MethodBoundWhileVisitor(
						name, array, whileStatement, scopeBlock);
				MethodInvocation size = (MethodInvocation) rightOperand;
				analyzeIndexedLoop(node, node.getBody(), size, indexName, factory);
			} else if (ASTNode.QUALIFIED_NAME == rightOperand.getNodeType()) {
				WhileVisitorFactory<WhileStatement> factory = (name, array, whileStatement, scopeBlock) -> new FieldBoundWhileVisitor(
						name, array, whileStatement, scopeBlock);
				QualifiedName length = (QualifiedName) rightOperand;
				analyzeIndexedLoop(node, node.getBody(), length, indexName, factory);
			}
		}
	}

	@Override
	public void endVisit(WhileStatement node) {
		// applyReplacement runs for every while loop, whether or not it was analysed as a
		// candidate.
		applyReplacement(node, node.getBody());
	}

	/**
	 * Only comments attached to the loop condition are collected, not those in the body.
	 */
	protected List<Comment> getExpressionComments(WhileStatement whileStatement) {
		CommentRewriter commentRewriter = getCommentRewriter();
		List<Comment> comments = new ArrayList<>();
		comments.addAll(commentRewriter.findRelatedComments(whileStatement.getExpression()));
		return comments;
	}

	@Override
	protected List collectComments(Statement statement) {
		return getExpressionComments((WhileStatement) statement);
	}

}
