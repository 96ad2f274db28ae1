package eu.zaldevex.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.Type;

import eu.zaldevex.rules.api.AbstractASTRuleVisitor;
import eu.zaldevex.rules.api.AnnotationMatcher;
import eu.zaldevex.rules.api.NameUsageFinder;
import eu.zaldevex.rules.api.NodeUtils;

/**
 * Checks each method declaration for parameters that can be removed and for thrown exception
 * types that another type of the same throws clause already covers, and calls a hook for each.
 */
public abstract class AbstractMethodDeclarationResolver extends AbstractASTRuleVisitor
		implements RemovableParameterVisitor {

	@Override
	public boolean visit(MethodDeclaration node) {
		findRemovableParameters(node);
		findUnnecessaryThrownTypes(node);
		return true;
	}

	/**
	 * Called for a thrown exception type that is the same as, or a subtype of, another type of the
	 * same throws clause. Does nothing by default.
	 */
	public void resolve(Type node) {
		/* Consume event. */
	}

	private void findRemovableParameters(MethodDeclaration node) {
		IMethodBinding binding = node.resolveBinding();
		// Only a private method has all its callers in this unit; MethodUsageFinder does not see
		// constructor calls.
		if (binding == null || node.getBody() == null || node.isConstructor()
				|| !Modifier.isPrivate(node.getModifiers())) {
			return;
		}
		MethodUsageFinder usageFinder = new MethodUsageFinder(binding);
		getCompilationUnit().accept(usageFinder);
		if (usageFinder.hasUnresolved() || !usageFinder.getMethodReferences()
			.isEmpty()) {
			return;
		}
		List<SingleVariableDeclaration> parameters = NodeUtils.convertToTypedList(node.parameters(),
				SingleVariableDeclaration.class);
		for (int i = 0; i < parameters.size(); i++) {
			SingleVariableDeclaration parameter = parameters.get(i);
			NameUsageFinder parameterUsages = new NameUsageFinder(parameter.getName());
			node.getBody()
				.accept(parameterUsages);
			if (parameterUsages.getUsages()
				.isEmpty() && !hasOverloadWithout(node, binding, i)) {
				visitRemovableParameter(parameter, node, i);
			}
		}
	}

	private boolean hasOverloadWithout(MethodDeclaration node, IMethodBinding binding, int index) {
		List<ITypeBinding> remaining = new ArrayList<>(Arrays.asList(binding.getParameterTypes()));
		remaining.remove(index);
		ITypeBinding[] remainingTypes = remaining.toArray(new ITypeBinding[0]);
		MethodDeclarationCollector collector = new MethodDeclarationCollector();
		node.getParent()
			.accept(collector);
		for (MethodDeclaration other : collector.getMethodDeclarations()) {
			IMethodBinding otherBinding = other.resolveBinding();
			if (other != node && other.getName()
				.getIdentifier()
				.equals(node.getName()
					.getIdentifier())
					&& (otherBinding == null || AnnotationMatcher.sameTypes(otherBinding.getParameterTypes(), remainingTypes))) {
				return true;
			}
		}
		return false;
	}

	private void findUnnecessaryThrownTypes(MethodDeclaration node) {
		List<Type> thrownTypes = NodeUtils.convertToTypedList(node.thrownExceptionTypes(), Type.class);
		for (Type thrownType : thrownTypes) {
			ITypeBinding binding = thrownType.resolveBinding();
			if (binding != null && thrownTypes.stream()
				.filter(other -> other != thrownType)
				.map(Type::resolveBinding)
				.anyMatch(other -> other != null && binding.isSubTypeCompatible(other))) {
				resolve(thrownType);
			}
		}
	}
}
