/*
 * Negates a condition by asking NegationUnwrapper for its core and whether it was negated, copying
 * that core through the ASTRewrite, and either returning the copy alone or placing it under a new
 * NOT prefix, with parentheses only when precedence requires them.
 */
package eu.zaldevex.rules.api;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ArrayAccess;
import org.eclipse.jdt.core.dom.BooleanLiteral;
import org.eclipse.jdt.core.dom.CharacterLiteral;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.FieldAccess;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.Name;
import org.eclipse.jdt.core.dom.NullLiteral;
import org.eclipse.jdt.core.dom.NumberLiteral;
import org.eclipse.jdt.core.dom.PrefixExpression;
import org.eclipse.jdt.core.dom.StringLiteral;
import org.eclipse.jdt.core.dom.ThisExpression;
import org.eclipse.jdt.core.dom.TypeLiteral;
import org.eclipse.jdt.core.dom.rewrite.ASTRewrite;

import eu.zaldevex.core.NegationUnwrapper;

/**
 * Builds the logical negation of a condition from copies of its parts.
 */
public final class ConditionRewriter {

	private ConditionRewriter() {
		// Helper class
	}

	/**
	 * The negation of the condition: {@code x > 10} gives {@code !(x > 10)}, {@code !done} gives
	 * {@code done} and {@code flag} gives {@code !flag}.
	 */
	public static Expression rewriteCondition(Expression condition, ASTRewrite astRewrite) {
		NegationUnwrapper unwrapper = new NegationUnwrapper(condition);
		Expression unwrapped = unwrapper.getExpression();
		// The copy placeholder reproduces the original source of the core and leaves the original
		// node where it is.
		Expression copy = (Expression) astRewrite.createCopyTarget(unwrapped);
		// An already negated condition is negated by dropping its !, so !done yields a copy of
		// done.
		if (unwrapper.isNegated()) {
			return copy;
		}
		AST ast = astRewrite.getAST();
		PrefixExpression negation = ast.newPrefixExpression();
		negation.setOperator(PrefixExpression.Operator.NOT);
		// An operand that binds at least as tightly as ! stays bare, as in !flag or
		// !list.isEmpty(); anything else, such as x > 10, is parenthesized, since !x > 10 would
		// apply ! to x alone.
		if (needsNoParentheses(unwrapped)) {
			negation.setOperand(copy);
		} else {
			negation.setOperand(AstNodeFactory.createParenthesizedExpression(ast, copy));
		}
		return negation;
	}

	private static boolean needsNoParentheses(Expression expression) {
		return expression instanceof Name || expression instanceof BooleanLiteral
				|| expression instanceof NumberLiteral || expression instanceof StringLiteral
				|| expression instanceof CharacterLiteral || expression instanceof NullLiteral
				|| expression instanceof TypeLiteral || expression instanceof MethodInvocation
				|| expression instanceof FieldAccess || expression instanceof ThisExpression
				|| expression instanceof ArrayAccess;
	}
}
