package eu.zaldevex.core;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.ThrowStatement;
import org.eclipse.jdt.core.dom.TryStatement;

/**
 * Determines whether any try statement, method invocation, class instance
 * creation or throw statement within the visited node is not handled with
 * respect to a given boundary node. As soon as one such node is found, the
 * visited node is considered as escaping.
 *
 */
public class EscapeChecker extends ASTVisitor {

	/**
	 * Once escaped is set it is never reset; returning false only skips that node's children, and
	 * sibling nodes are still visited.
	 */
	private final ASTNode boundary;
	
	private boolean escaped = false;
	
	/**
	 * Returns true when nothing inside the given node escapes the scope node; each call uses a
	 * fresh checker.
	 */
	public static boolean isConfinedTo(ASTNode node, ASTNode scopeNode) {
		EscapeChecker escapeChecker = new EscapeChecker(scopeNode);
		node.accept(escapeChecker);
		return !escapeChecker.isEscaped();
	}

	public EscapeChecker(ASTNode boundary) {
		this.boundary = boundary;
	}

	@Override
	public boolean visit(TryStatement tryStatement) {
		// Not handled, so we can stop analyzing here
		if (!CloseExceptionAnalyzer.resourcesHandled(boundary, tryStatement)) {
			// Children of an escaping node are not inspected, since one escape already decides the
			// result.
			escaped = true;
			return false;
		}
		
		return true;
	}
	
	@Override
	public boolean visit(MethodInvocation invocation) {
		// Not handled, so we can stop analyzing here
		if (!CloseExceptionAnalyzer.invocationIsHandled(boundary, invocation)) {
			escaped = true;
			return false;
		}
		
		return true;
	}
	
	@Override
	public boolean visit(ClassInstanceCreation classInstanceCreation) {
		if (!CloseExceptionAnalyzer.creationIsHandled(boundary, classInstanceCreation)) {
			escaped = true;
			return false;
		}
		
		return true;
	}
	
	@Override
	public boolean visit(ThrowStatement throwStatement) {
		if (!CloseExceptionAnalyzer.throwIsHandled(boundary, throwStatement)) {
			escaped = true;
			return false;
		}
		
		return true;
	}
	
	public boolean isEscaped() {
		return escaped;
	}
}
