/*
 * Creates JDT DOM nodes on a given AST and sets the passed children into them, so a caller can
 * build replacement code such as calls, operator chains, lambdas, loops and annotations in one
 * call. The overloads of createMethodInvocation and createInfixExpression first build the base
 * node through the simpler overload and then append to its argument or extended operand list. Each
 * result is a new node without a parent, ready to be placed by the caller. The JDT DOM rejects a
 * child that belongs to another AST or already has a parent, so each passed node is used once.
 */
package eu.zaldevex.rules.api;

import java.util.List;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.EnhancedForStatement;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ExpressionStatement;
import org.eclipse.jdt.core.dom.InfixExpression;
import org.eclipse.jdt.core.dom.LambdaExpression;
import org.eclipse.jdt.core.dom.MarkerAnnotation;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.Name;
import org.eclipse.jdt.core.dom.ParenthesizedExpression;
import org.eclipse.jdt.core.dom.PrefixExpression;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.Statement;
import org.eclipse.jdt.core.dom.StringLiteral;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;

/**
 * Builds new nodes on an {@link AST} from the given children, which may be new nodes or copy and
 * move placeholders of an ASTRewrite.
 */
public final class AstNodeFactory {

	private AstNodeFactory() {
		// Helper class
	}

	/**
	 * A new simple name.
	 */
	public static SimpleName createSimpleName(AST ast, String identifier) {
		// The AST throws IllegalArgumentException for a string that is not a legal Java
		// identifier, for example a keyword.
		return ast.newSimpleName(identifier);
	}

	/**
	 * {@code receiver.name()}.
	 */
	public static MethodInvocation createMethodInvocation(AST ast, Expression receiver, SimpleName name) {
		MethodInvocation invocation = ast.newMethodInvocation();
		// A null receiver is allowed and gives an unqualified call such as name().
		invocation.setExpression(receiver);
		invocation.setName(name);
		return invocation;
	}

	/**
	 * {@code receiver.name(arguments...)}.
	 */
	public static MethodInvocation createMethodInvocation(AST ast, Expression receiver, SimpleName name,
			List<Expression> arguments) {
		MethodInvocation invocation = createMethodInvocation(ast, receiver, name);
		// Arguments are appended in list order; an empty list gives the same node as the two-child
		// overload.
		invocation.arguments()
			.addAll(arguments);
		return invocation;
	}

	/**
	 * {@code receiver.name(argument)}.
	 */
	public static MethodInvocation createMethodInvocation(AST ast, Expression receiver, SimpleName name,
			Expression argument) {
		MethodInvocation invocation = createMethodInvocation(ast, receiver, name);
		// Appends after the node is built, so the result always has exactly this one argument.
		invocation.arguments()
			.add(argument);
		return invocation;
	}

	/**
	 * {@code expression;}.
	 */
	public static ExpressionStatement createExpressionStatement(AST ast, Expression expression) {
		return ast.newExpressionStatement(expression);
	}

	/**
	 * {@code left operator right}.
	 */
	public static InfixExpression createInfixExpression(AST ast, InfixExpression.Operator operator, Expression left,
			Expression right) {
		InfixExpression infixExpression = ast.newInfixExpression();
		// JDT keeps one operator for the whole chain, so extended operands added later reuse it.
		infixExpression.setOperator(operator);
		infixExpression.setLeftOperand(left);
		infixExpression.setRightOperand(right);
		return infixExpression;
	}

	/**
	 * {@code left operator right operator extendedOperands...}, for example {@code a && b && c}.
	 */
	public static InfixExpression createInfixExpression(AST ast, InfixExpression.Operator operator, Expression left,
			Expression right, List<Expression> extendedOperands) {
		InfixExpression infixExpression = createInfixExpression(ast, operator, left, right);
		// With left a, right b and extended [c] under CONDITIONAL_AND, the node prints as a && b
		// && c; an empty list leaves a plain binary expression.
		infixExpression.extendedOperands()
			.addAll(extendedOperands);
		return infixExpression;
	}

	/**
	 * {@code (expression)}.
	 */
	public static ParenthesizedExpression createParenthesizedExpression(AST ast, Expression expression) {
		ParenthesizedExpression parenthesizedExpression = ast.newParenthesizedExpression();
		parenthesizedExpression.setExpression(expression);
		return parenthesizedExpression;
	}

	/**
	 * {@code parameterName -> body}. An expression or a block is the body as it is; any other
	 * statement is wrapped in a new block.
	 */
	public static LambdaExpression createLambdaExpression(AST ast, ASTNode body, String parameterName) {
		LambdaExpression lambda = ast.newLambdaExpression();
		// Without parentheses the lambda prints as x -> body, which Java allows only for one
		// untyped parameter, as built here.
		lambda.setParentheses(false);
		// A fragment rather than a SingleVariableDeclaration makes the parameter type inferred.
		VariableDeclarationFragment parameter = ast.newVariableDeclarationFragment();
		parameter.setName(ast.newSimpleName(parameterName));
		lambda.parameters()
			.add(parameter);
		// A body that is neither an expression nor a block, such as an ExpressionStatement, is not
		// a legal lambda body, so it becomes the only statement of a new block: x -> { call(x); }.
		if (body instanceof Expression || body instanceof Block) {
			lambda.setBody(body);
		} else {
			Block block = ast.newBlock();
			block.statements()
				.add(body);
			lambda.setBody(block);
		}
		return lambda;
	}

	/**
	 * {@code type name}.
	 */
	public static SingleVariableDeclaration createSingleVariableDeclaration(AST ast, SimpleName name, Type type) {
		SingleVariableDeclaration declaration = ast.newSingleVariableDeclaration();
		declaration.setName(name);
		declaration.setType(type);
		return declaration;
	}

	/**
	 * {@code for (parameter : expression) body}.
	 */
	public static EnhancedForStatement createEnhancedForStatement(AST ast, Statement body, Expression expression,
			SingleVariableDeclaration parameter) {
		EnhancedForStatement enhancedFor = ast.newEnhancedForStatement();
		enhancedFor.setBody(body);
		enhancedFor.setExpression(expression);
		enhancedFor.setParameter(parameter);
		return enhancedFor;
	}

	/**
	 * {@code @typeName}.
	 */
	public static MarkerAnnotation newMarkerAnnotation(AST ast, Name typeName) {
		MarkerAnnotation annotation = ast.newMarkerAnnotation();
		annotation.setTypeName(typeName);
		return annotation;
	}

	/**
	 * {@code operator operand}, for example {@code !a.equals(b)}.
	 */
	public static PrefixExpression newPrefixExpression(AST ast, PrefixExpression.Operator operator,
			Expression operand) {
		PrefixExpression prefixExpression = ast.newPrefixExpression();
		prefixExpression.setOperator(operator);
		prefixExpression.setOperand(operand);
		return prefixExpression;
	}

	/**
	 * A string literal from escaped source text, quotes included.
	 */
	public static StringLiteral newStringLiteral(AST ast, String escapedValue) {
		StringLiteral literal = ast.newStringLiteral();
		// The text must carry its own quotes and escapes, for example "\"a\\n\""; the AST throws
		// IllegalArgumentException for text that is not a valid literal.
		literal.setEscapedValue(escapedValue);
		return literal;
	}
}
