/*
 * Rewrites single-statement bodies of for, enhanced-for, while, do and if statements into braced
 * blocks through the shared astRewrite. Each visit method passes a body to wrapInBlock with a
 * predicate that decides whether it needs wrapping. wrapInBlock puts the statement into a new
 * Block, records the rewrite and reports it. Every visit returns true, so nested control
 * statements are also visited and braced.
 */
package eu.zaldevex.core;

import java.util.function.Predicate;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.DoStatement;
import org.eclipse.jdt.core.dom.EnhancedForStatement;
import org.eclipse.jdt.core.dom.ForStatement;
import org.eclipse.jdt.core.dom.IfStatement;
import org.eclipse.jdt.core.dom.Statement;
import org.eclipse.jdt.core.dom.WhileStatement;

import eu.zaldevex.rules.api.AbstractASTRuleVisitor;

/**
 * This rule wraps the body of every controlling structure (for, while, if, ...)
 * into a {@link Block} if it consists only of a single statement.
 */
@SuppressWarnings("nls")
public class ControlBodyBracer extends AbstractASTRuleVisitor implements BraceRule {

	/**
	 * Loop bodies and then-branches are mandatory children in JDT, so a Block check alone is
	 * enough here.
	 */
	private static final Predicate<Statement> nonBlockBody = statement -> !(statement instanceof Block);
	/**
	 * The else branch may be absent, and an else-if chain is kept as it is, so `else if (a) x;`
	 * does not become `else { if ... }`; that inner if's own branches are braced when it is
	 * visited.
	 */
	private static final Predicate<Statement> nonBlockElseBody = statement -> statement != null
			&& !(statement instanceof Block) && !(statement instanceof IfStatement);

	@Override
	public boolean visit(ForStatement node) {
		wrapInBlock(node.getBody(), nonBlockBody);
		return true;
	}

	@Override
	public boolean visit(EnhancedForStatement node) {
		wrapInBlock(node.getBody(), nonBlockBody);
		return true;
	}

	@Override
	public boolean visit(WhileStatement node) {
		wrapInBlock(node.getBody(), nonBlockBody);
		return true;
	}

	@Override
	public boolean visit(DoStatement node) {
		wrapInBlock(node.getBody(), nonBlockBody);
		return true;
	}

	@Override
	public boolean visit(IfStatement statement) {
		wrapInBlock(statement.getThenStatement(), nonBlockBody);
		wrapInBlock(statement.getElseStatement(), nonBlockElseBody);

		return true;
	}

	/**
	 * The statement is not copied into the new block; the block holds a move target of it, and the
	 * remove call drops the original spot. The changes are only recorded in astRewrite.
	 */
	private void wrapInBlock(Statement statement, Predicate<Statement> condition) {
		if (condition.test(statement)) {
			Block newBlock = statement.getAST()
				.newBlock();

			ASTNode moveTarget = astRewrite.createMoveTarget(statement);
			newBlock.statements()
				.add(moveTarget);
			astRewrite.remove(statement, null);
			// Puts the new block in exactly the property the old statement occupied, such as a
			// loop body or an else branch.
			astRewrite.set(statement.getParent(), statement.getLocationInParent(), newBlock, null);
			onRewrite();
			reportMissingBrackets(statement);
		}
	}
}
