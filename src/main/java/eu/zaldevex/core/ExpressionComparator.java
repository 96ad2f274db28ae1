package eu.zaldevex.core;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.IBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.Name;
import org.eclipse.jdt.core.dom.PrefixExpression;

/**
 * Decides the order of two compared operands, so that a constant becomes the
 * expected value of an assertion.
 */
class ExpressionComparator {

	private ExpressionComparator() {
	}

	/**
	 * @return true when the second operand is a constant and the first is not, so
	 *         the caller swaps them to (expected, actual)
	 */
	static boolean needsSwap(Expression first, Expression second) {
		return isConstant(second) && !isConstant(first);
	}

	private static boolean isConstant(Expression expression) {
		switch (expression.getNodeType()) {
		case ASTNode.NUMBER_LITERAL:
		case ASTNode.STRING_LITERAL:
		case ASTNode.CHARACTER_LITERAL:
		case ASTNode.BOOLEAN_LITERAL:
		case ASTNode.NULL_LITERAL:
		case ASTNode.TYPE_LITERAL:
			return true;
		case ASTNode.PREFIX_EXPRESSION:
			PrefixExpression prefix = (PrefixExpression) expression;
			return prefix.getOperator() == PrefixExpression.Operator.MINUS
					&& prefix.getOperand()
						.getNodeType() == ASTNode.NUMBER_LITERAL;
		case ASTNode.SIMPLE_NAME:
		case ASTNode.QUALIFIED_NAME:
			IBinding binding = ((Name) expression).resolveBinding();
			if (binding instanceof IVariableBinding variable) {
				int modifiers = variable.getModifiers();
				return variable.isEnumConstant() || (variable.isField() && Modifier.isStatic(modifiers)
						&& Modifier.isFinal(modifiers));
			}
			return false;
		default:
			return false;
		}
	}
}
