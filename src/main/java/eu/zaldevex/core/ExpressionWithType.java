package eu.zaldevex.core;

import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.SimpleType;

/**
 * An instance of this class represents an expression and its type as they are
 * written in source code.
 *
 */
public class ExpressionWithType {
	private final Expression expression;
	private final SimpleType type;

	/**
	 * Both values are stored as given. Nothing checks that the type matches the expression.
	 */
	public ExpressionWithType(Expression expression, SimpleType type) {
		this.expression = expression;
		this.type = type;
	}

	public Expression getExpression() {
		return expression;
	}

	public SimpleType getType() {
		return type;
	}
}
