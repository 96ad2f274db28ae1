/*
 * Turns an if statement that has no else, tests !m.containsKey(k) and holds only m.put(k, v) into
 * m.putIfAbsent(k, v). The visit starts from the put call and climbs to the if. isMapPutCall
 * checks the call, and findEnclosingIf accepts the put as the bare then statement or as the only
 * statement of its block. isNegatedContainsKeyCheck then checks the condition, and
 * haveSameReceiverAndKey compares receiver and key. Only after all of these pass is the whole if
 * replaced by the statement from buildPutIfAbsentStatement, with its comments saved and the change
 * reported.
 */
package eu.zaldevex.core;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jdt.core.dom.ASTMatcher;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ExpressionStatement;
import org.eclipse.jdt.core.dom.IfStatement;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.PrefixExpression;
import org.eclipse.jdt.core.dom.SimpleName;

/**
 * Rewrites the following sequence:
 * 
 * <pre>
 * if(!map.containsKey(someKey)) {
 *    map.put(someKey, someValue);
 * }
 * </pre>
 * 
 * to
 * 
 * <pre>
 * map.putIfAbsent(someKey, someValue);
 * </pre>
 * 
 * 
 *
 */
public class PutIfAbsentRewriter extends eu.zaldevex.rules.api.AbstractASTRuleVisitor
		implements MethodInvocationVisitor {

	/**
	 * Both put and containsKey must be called on a receiver whose static type
	 * AnnotationMatcher.matchesAnyType matches against java.util.Map.
	 */
	private static final String MAP_CLASS_NAME = Map.class.getName();
	private static final String PUT_METHOD_NAME = "put";
	private static final String CONTAINS_KEY_METHOD_NAME = "containsKey";

	protected static final String PUT_IF_ABSENT_METHOD_NAME = "putIfAbsent";

	@Override
	public boolean visit(MethodInvocation node) {

		if (!isMapPutCall(node)) {
			return true;
		}

		// The put must be a statement on its own; a put whose result is used, as in x = m.put(k,
		// v), has an assignment as parent and is left alone.
		boolean isTopLevelCall = ASTNode.EXPRESSION_STATEMENT == node.getParent()
			.getNodeType();
		if (!isTopLevelCall) {
			return true;
		}

		IfStatement ifStatement = findEnclosingIf((ExpressionStatement) node.getParent());
		if (ifStatement == null) {
			return true;
		}

		// findEnclosingIf also accepts a put in an else branch, but any else stops the rewrite
		// here, so when the rewrite goes ahead the put is always the then branch.
		if (ifStatement.getElseStatement() != null) {
			return true;
		}

		if (!isNegatedContainsKeyCheck(ifStatement)) {
			return true;
		}

		// It is possible that in the if expression and in the put method
		// invocation the variables could be different eg.
		// if(!map.containsKey(key1){ map2.put(key1, value);}
		if (!haveSameReceiverAndKey(node, (MethodInvocation) (((PrefixExpression) ifStatement.getExpression()).getOperand()))) {
			return true;
		}

		ExpressionStatement putIfAbsentStatement = buildPutIfAbsentStatement(node);
		// The whole if, condition included, is replaced; the receiver, key and value nodes are
		// moved into the new call rather than copied.
		astRewrite.replace(ifStatement, putIfAbsentStatement, null);

		// save the comments of the replaced if statement
		getCommentRewriter().saveRelatedComments(ifStatement);
		onRewrite();
		onInvocation(node);
		return true;
	}

	private boolean haveSameReceiverAndKey(MethodInvocation node, MethodInvocation operand) {
		ASTMatcher astMatcher = new ASTMatcher();
		// ASTMatcher compares tree structure, so !m.containsKey(k) with m.put(k, v) matches, while
		// this.m against m does not. get(0) cannot fail, since both calls were checked to have
		// arguments.
		boolean sameReceivers = astMatcher.safeSubtreeMatch(operand.getExpression(), node.getExpression());

		boolean sameKey = astMatcher.safeSubtreeMatch(operand.arguments()
			.get(0), node.arguments()
				.get(0));

		return sameReceivers && sameKey;
	}

	/**
	 * Returns null when the parent is neither an if nor a one-statement block under an if; for
	 * example, { m.put(k, v); log(); } gives null.
	 */
	private IfStatement findEnclosingIf(ExpressionStatement statement) {

		IfStatement ifStatement = null;
		if (isDirectChildOfIf(statement)) {
			ifStatement = (IfStatement) statement.getParent();
		} else if (isSoleStatementInIfBlock(statement)) {
			ifStatement = (IfStatement) statement.getParent()
				.getParent();
		}

		return ifStatement;
	}

	private boolean isNegatedContainsKeyCheck(IfStatement ifStatement) {

		Expression expression = ifStatement.getExpression();
		if (expression
			.getNodeType() != ASTNode.PREFIX_EXPRESSION) {
			return false;
		}
		PrefixExpression prefixExpression = (PrefixExpression) expression;
		if (prefixExpression.getOperator() != PrefixExpression.Operator.NOT) {
			return false;
		}

		if (prefixExpression.getOperand()
			.getNodeType() != ASTNode.METHOD_INVOCATION) {
			return false;
		}

		MethodInvocation methodInvocation = (MethodInvocation) prefixExpression.getOperand();

		// Guards the get(0) in haveSameReceiverAndKey and the receiver lookup in isMethodOnType;
		// an unqualified containsKey(k) has no receiver and is rejected.
		if (methodInvocation.arguments()
			.isEmpty()
				|| methodInvocation.getExpression() == null) {
			return false;
		}

		return isMethodOnType(methodInvocation, MAP_CLASS_NAME, CONTAINS_KEY_METHOD_NAME);
	}

	private boolean isMapPutCall(MethodInvocation methodInvocation) {
		// Same guard for put, so an unqualified put(k, v) is never rewritten.
		if (methodInvocation.arguments()
			.isEmpty()
				|| methodInvocation.getExpression() == null) {
			return false;
		}

		return isMethodOnType(methodInvocation, MAP_CLASS_NAME, PUT_METHOD_NAME);
	}

	private boolean isDirectChildOfIf(ExpressionStatement expressionStatement) {

		if (expressionStatement.getParent()
			.getNodeType() == ASTNode.IF_STATEMENT) {
			return true;
		}
		return false;
	}

	private boolean isSoleStatementInIfBlock(ExpressionStatement statement) {
		if (ASTNode.BLOCK != statement.getParent()
			.getNodeType()) {
			return false;
		}

		Block block = (Block) statement.getParent();
		if (block.statements()
			.size() != 1) {
			return false;
		}

		if (block.getParent()
			.getNodeType() == ASTNode.IF_STATEMENT) {
			return true;
		}
		return false;
	}

	private ExpressionStatement buildPutIfAbsentStatement(MethodInvocation node) {
		SimpleName name = node.getAST()
			.newSimpleName(PUT_IF_ABSENT_METHOD_NAME);
		// Key and value are the first two put arguments, and createMoveTarget carries the original
		// nodes and their text into the new call.
		Expression key = (Expression) astRewrite.createMoveTarget((Expression) node.arguments()
			.get(0));
		Expression value = (Expression) astRewrite.createMoveTarget((Expression) node.arguments()
			.get(1));

		MethodInvocation putIfAbsentMethodInvocation = eu.zaldevex.rules.api.AstNodeFactory
			.createMethodInvocation(node.getAST(),
					(Expression) astRewrite.createMoveTarget(node.getExpression()),
					name,
					Arrays.asList(key, value));
		return eu.zaldevex.rules.api.AstNodeFactory.createExpressionStatement(node.getAST(), putIfAbsentMethodInvocation);
	}

	/**
	 * The receiver's static type decides the type match, and the method name is compared as a
	 * plain identifier; both must hold.
	 */
	private Boolean isMethodOnType(MethodInvocation node, String className, String methodName) {
		List<String> classNames = toTypeNameList(className);
		Boolean isOnType = eu.zaldevex.rules.api.AnnotationMatcher.matchesAnyType(node.getExpression()
			.resolveTypeBinding(), classNames);

		Boolean hasMethodName = StringUtils.equals(methodName, node.getName()
			.getFullyQualifiedName());

		if (isOnType && hasMethodName) {
			return true;
		}
		return false;
	}

}
