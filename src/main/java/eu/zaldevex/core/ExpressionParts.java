/*
 * Holds an expression together with the statement and the block that contain it, as reported by a
 * varargs converter for a pending invocation.
 */
package eu.zaldevex.core;

import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ExpressionStatement;

class ExpressionParts {
	private final Expression expression;
	private final ExpressionStatement statement;
	private final Block block;

	ExpressionParts(Expression expression, ExpressionStatement statement, Block block) {
		this.expression = expression;
		this.statement = statement;
		this.block = block;
	}

	Expression getExpression() {
		return expression;
	}

	ExpressionStatement getStatement() {
		return statement;
	}

	Block getBlock() {
		return block;
	}
}
