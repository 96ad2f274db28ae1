/*
 * Records every method declaration in the visited tree in preorder; returning true keeps nested
 * declarations, such as methods in local or anonymous classes.
 */
package eu.zaldevex.core;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.MethodDeclaration;

public class MethodDeclarationCollector extends ASTVisitor {
	private final List<MethodDeclaration> methodDeclarations = new ArrayList<>();

	@Override
	public boolean visit(MethodDeclaration node) {
		this.methodDeclarations.add(node);
		return true;
	}

	public List<MethodDeclaration> getMethodDeclarations() {
		return methodDeclarations;
	}

}
