/*
 * Records every method invocation in the visited tree in preorder; returning true also records
 * nested calls in arguments and receivers.
 */
package eu.zaldevex.core;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.MethodInvocation;

public class MethodInvocationCollector extends ASTVisitor {
	private final List<MethodInvocation> methodInvocations = new ArrayList<>();

	@Override
	public boolean visit(MethodInvocation node) {
		this.methodInvocations.add(node);
		return true;
	}

	public List<MethodInvocation> getMethodInvocations() {
		return methodInvocations;
	}

}
