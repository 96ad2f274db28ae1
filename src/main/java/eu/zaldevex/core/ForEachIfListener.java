package eu.zaldevex.core;

import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.EnhancedForStatement;
import org.eclipse.jdt.core.dom.ExpressionStatement;
import org.eclipse.jdt.core.dom.IfStatement;

/**
 * 
 * Interface for listener calls on a for each loop with an if block/statement.
 * 
 *
 */
public interface ForEachIfListener {

	/**
	 * Notifies the listener that a matching node is visited.
	 * 
	 * @param forStatement
	 *            the for node
	 * @param ifStatement
	 *            the if statement inside the for
	 * @param ifStatementBlock
	 *            the block in the if statement
	 */
	default void onForEachIfBlock(EnhancedForStatement forStatement, IfStatement ifStatement, Block ifStatementBlock) {
		/* Consume event. */
	}

	/**
	 * Notifies the listener that a matching node is visited.
	 * 
	 * @param forStatement
	 *            the for node
	 * @param ifStatement
	 *            the if statement inside the for
	 * @param ifStatementStatement
	 *            the statement inside the if statement
	 */
	default void onForEachIfStatement(EnhancedForStatement forStatement, IfStatement ifStatement,
			ExpressionStatement ifStatementStatement) {
		/* Consume event. */
	}
}
