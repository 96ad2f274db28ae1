package eu.zaldevex.core;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.CastExpression;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.LambdaExpression;
import org.eclipse.jdt.core.dom.MethodReference;
import org.eclipse.jdt.core.dom.ParenthesizedExpression;

import eu.zaldevex.rules.api.AbstractASTRuleVisitor;

/**
 * Removes casts to the type that the expression already has.
 */
public abstract class AbstractCastExpressionResolver extends AbstractASTRuleVisitor {

	/**
	 * Replaces a redundant cast with its expression. Lambdas and method
	 * references keep their cast, which gives them their type.
	 */
	@Override
	public boolean visit(CastExpression castExpression) {
		Expression expression = castExpression.getExpression();
		ITypeBinding expressionType = expression.resolveTypeBinding();
		ITypeBinding castType = castExpression.getType()
			.resolveBinding();
		Expression unwrapped = expression;
		while (unwrapped instanceof ParenthesizedExpression parenthesized) {
			unwrapped = parenthesized.getExpression();
		}
		if (expressionType != null && castType != null && expressionType.isEqualTo(castType)
				&& !(unwrapped instanceof LambdaExpression) && !(unwrapped instanceof MethodReference)) {
			astRewrite.replace(castExpression, astRewrite.createMoveTarget(expression), null);
			onRewrite();
			resolve(castExpression, expression);
		}
		return true;
	}

	/**
	 * Called after the cast {@code node} was replaced with {@code argument}.
	 */
	public void resolve(ASTNode node, ASTNode argument) {
		/* The default behaviour is to consume the event. */
	}
}
