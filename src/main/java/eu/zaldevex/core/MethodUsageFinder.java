/*
 * Visitor that gathers, for one target method binding, the calls and the expression method
 * references such as list::add that bind to it, keeping the two kinds in separate lists. Nodes are
 * first compared by identifier and are resolved only when the name matches the target's name. Once
 * a same-named node lacks a binding, hasUnresolved turns true and the lists may be incomplete.
 */
package eu.zaldevex.core;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.ExpressionMethodReference;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.SimpleName;

/**
 * Collects the method invocations and expression method references of the
 * target method. Stops visiting as soon as an unresolved binding is found.
 */
public class MethodUsageFinder extends ASTVisitor {

	private IMethodBinding targetMethod;
	private String methodName;
	private List<MethodInvocation> invocations = new ArrayList<>();
	private List<ExpressionMethodReference> methodReferences = new ArrayList<>();
	private boolean unresolvedFound = false;

	public MethodUsageFinder(IMethodBinding targetMethod) {
		this.targetMethod = targetMethod;
		this.methodName = targetMethod.getName();
	}

	@Override
	public boolean preVisit2(ASTNode node) {
		// Returning false skips the node and its whole subtree; matches found earlier stay in the
		// lists.
		return !unresolvedFound;
	}

	@Override
	public boolean visit(ExpressionMethodReference methodRef) {
		SimpleName name = methodRef.getName();
		IMethodBinding methodBinding = methodRef.resolveMethodBinding();
		collectIfMatches(name, methodBinding, methodRef, methodReferences::add);
		return true;
	}

	@Override
	public boolean visit(MethodInvocation methodInvocation) {
		SimpleName name = methodInvocation.getName();
		IMethodBinding methodBinding = methodInvocation.resolveMethodBinding();
		collectIfMatches(name, methodBinding, methodInvocation, invocations::add);
		return true;
	}

	/*
	 * first match name, then get binding and compare the binding with the target
	 * method binding
	 */
	private <T> void collectIfMatches(SimpleName name, IMethodBinding methodBinding, T node, Consumer<T> collector) {
		String identifier = name.getIdentifier();
		if (!identifier.equals(methodName)) {
			return;
		}

		if (methodBinding == null) {
			unresolvedFound = true;
			return;
		}

		// Mapping to the declaration lets a call through a parameterized type, e.g. box.put(s) on
		// Box<String>, match the generic declaration put(T) when the target is that declaration.
		IMethodBinding methodDeclaration = methodBinding.getMethodDeclaration();
		if (targetMethod.isEqualTo(methodDeclaration)) {
			collector.accept(node);
		}
	}

	public List<MethodInvocation> getInvocations() {
		return invocations;
	}

	public boolean hasUnresolved() {
		return unresolvedFound;
	}

	public List<ExpressionMethodReference> getMethodReferences() {
		return methodReferences;
	}
}
