/*
 * Scans a statement subtree for any `return`, `break` or `continue` statement and reports whether
 * one was found. `containsJumpStatement` uses a fresh detector for each call, and `preVisit2`
 * stops descending as soon as the first jump is recorded.
 */
package eu.zaldevex.core;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.BreakStatement;
import org.eclipse.jdt.core.dom.ContinueStatement;
import org.eclipse.jdt.core.dom.ReturnStatement;
import org.eclipse.jdt.core.dom.Statement;

public class JumpStatementDetector extends ASTVisitor {

	public static boolean containsJumpStatement(Statement node) {
		JumpStatementDetector visitor = new JumpStatementDetector();
		node.accept(visitor);
		return visitor.anyJumpFound();
	}

	private boolean hasReturn = false;
	private boolean hasBreak = false;
	private boolean hasContinue = false;

	@Override
	public boolean preVisit2(ASTNode node) {
		return !(anyJumpFound());
	}

	/**
	 * Returns false so the statement's own subtree, such as a returned expression, is not
	 * searched.
	 */
	@Override
	public boolean visit(ReturnStatement node) {
		hasReturn = true;
		return false;
	}

	@Override
	public boolean visit(ContinueStatement node) {
		hasContinue = true;
		return false;
	}

	@Override
	public boolean visit(BreakStatement node) {
		hasBreak = true;
		return false;
	}

	public boolean anyJumpFound() {
		return (hasReturn || hasBreak || hasContinue);
	}
}
