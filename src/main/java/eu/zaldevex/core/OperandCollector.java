package eu.zaldevex.core;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.InfixExpression;

/**
 * Collects the operands of string concatenations in source order.
 */
public class OperandCollector {

	private final List<Expression> operands = new ArrayList<>();

	/**
	 * Adds the operands of a {@code +} expression, those of nested {@code +} expressions included;
	 * any other expression is added whole.
	 */
	public void collect(Expression expression) {
		if (expression instanceof InfixExpression infix && infix.getOperator() == InfixExpression.Operator.PLUS) {
			collect(infix.getLeftOperand());
			collect(infix.getRightOperand());
			for (Object operand : infix.extendedOperands()) {
				collect((Expression) operand);
			}
		} else {
			operands.add(expression);
		}
	}

	/**
	 * @return the operands collected so far
	 */
	public List<Expression> getOperands() {
		return operands;
	}
}
