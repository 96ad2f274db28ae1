/*
 * Base visitor that records whether the node it is run on contains constructs a checker cannot
 * support. The first node preVisit2 sees becomes the root. Calls, creations and throws are checked
 * against it with CloseExceptionAnalyzer, and unresolved bindings set a separate flag. Both flags
 * are only ever set, never cleared.
 */
package eu.zaldevex.core;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.FieldAccess;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.QualifiedName;
import org.eclipse.jdt.core.dom.ThrowStatement;

/**
 * Checker base run with {@code node.accept}: flags, within the visited node, a throw, call or
 * instance creation whose checked exception is not handled inside it, and a reference whose
 * binding cannot be resolved.
 */
public abstract class AbstractVisitorRule extends ASTVisitor {

	/**
	 * Subclasses read these flags after the traversal.
	 */
	protected boolean unsupportedNodeFound;
	protected boolean unsupportedReferenceFound;
	private ASTNode root;

	@Override
	public boolean preVisit2(ASTNode node) {
		// The root is set once, so a reused instance keeps its first root.
		if (root == null) {
			root = node;
		}
		return true;
	}

	@Override
	public boolean visit(MethodInvocation node) {
		// An unresolved call sets the reference flag, and its exception check is skipped.
		if (node.resolveMethodBinding() == null) {
			unsupportedReferenceFound = true;
		} else if (!CloseExceptionAnalyzer.invocationIsHandled(root, node)) {
			unsupportedNodeFound = true;
		}
		return true;
	}

	@Override
	public boolean visit(ClassInstanceCreation node) {
		if (node.resolveConstructorBinding() == null) {
			unsupportedReferenceFound = true;
		} else if (!CloseExceptionAnalyzer.creationIsHandled(root, node)) {
			unsupportedNodeFound = true;
		}
		return true;
	}

	@Override
	public boolean visit(ThrowStatement node) {
		if (!CloseExceptionAnalyzer.throwIsHandled(root, node)) {
			unsupportedNodeFound = true;
		}
		return true;
	}

	@Override
	public boolean visit(FieldAccess node) {
		// The compound assignment keeps an earlier true.
		unsupportedReferenceFound |= node.resolveFieldBinding() == null;
		return true;
	}

	@Override
	public boolean visit(QualifiedName node) {
		unsupportedReferenceFound |= node.resolveBinding() == null;
		return true;
	}
}
