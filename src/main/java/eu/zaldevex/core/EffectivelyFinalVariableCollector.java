/*
 * Collects bindings of non-field variables referenced in the visited subtree that are neither
 * final nor effectively final. Variables whose identifier is declared in the subtree are skipped,
 * and so are loop parameters that depthByName treats as shadowing. Enhanced-for parameters are
 * tracked with a nesting depth: the starting loop parameter and each newly entered loop parameter
 * start at 0, while every enclosing parameter moves one level deeper. hasCandidates reports
 * whether any binding was collected.
 */
package eu.zaldevex.core;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.EnhancedForStatement;
import org.eclipse.jdt.core.dom.IBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;

public class EffectivelyFinalVariableCollector extends ASTVisitor {

	private List<SimpleName> declaredNames = new LinkedList<>();
	/**
	 * The value counts how many enhanced-for loops have been entered since that parameter's loop;
	 * 0 marks the innermost one. Keys are AST nodes, which compare by identity.
	 */
	private Map<SimpleName, Integer> depthByName = new HashMap<>();
	private List<IVariableBinding> candidateBindings = new LinkedList<>();

	public EffectivelyFinalVariableCollector(SimpleName loopParameterName) {
		depthByName.put(loopParameterName, 0);
	}

	@Override
	public boolean visit(VariableDeclarationFragment fragment) {
		// Declarations are later matched only by identifier, so any declaration visited earlier,
		// even in a sibling scope, exempts every later name with the same identifier.
		declaredNames.add(fragment.getName());
		return true;
	}

	@Override
	public boolean visit(EnhancedForStatement statement) {
		// For example, an outer parameter at depth 0 moves to 1 on entering a nested loop, and the
		// nested parameter is put at 0.
		depthByName.entrySet().stream()
			.forEach(entry -> entry.setValue(entry.getValue() + 1));
		depthByName.put(statement.getParameter()
			.getName(), 0);
		return true;
	}

	@Override
	public void endVisit(EnhancedForStatement statement) {
		// The nested parameter is removed before the decrement, so no entry drops below 0.
		depthByName.remove(statement.getParameter()
			.getName());
		depthByName.entrySet().stream()
			.forEach(entry -> entry.setValue(entry.getValue() - 1));
	}

	@Override
	public boolean visit(SimpleName name) {
		IBinding binding = name.resolveBinding();
		if (binding instanceof IVariableBinding) {
			IVariableBinding variableBinding = (IVariableBinding) binding;
			boolean isField = variableBinding.isField();
			boolean isFinal = Modifier.isFinal(variableBinding.getModifiers());
			boolean isEffectivelyFinal = variableBinding.isEffectivelyFinal();
			boolean isDeclared = declaredNames.stream()
				.anyMatch(declaredName -> declaredName.getIdentifier()
					.equals(name.getIdentifier()));
			boolean isShadowedFinalLoopParameter = depthByName.entrySet()
				.stream()
				.anyMatch(entry -> {
					boolean shadowedByFinal = false;
					if (entry.getKey()
						.getIdentifier()
						.equals(name.getIdentifier())) {
						// A name matching a parameter at depth 0 is always exempt. At a deeper
						// level it is exempt only if that outer parameter is final or effectively
						// final.
						if (entry.getValue() > 0) {
							IVariableBinding shadowedByName = (IVariableBinding) entry.getKey()
								.resolveBinding();
							if (shadowedByName.isEffectivelyFinal()
									|| Modifier.isFinal(shadowedByName.getModifiers())) {
								shadowedByFinal = true;
							}
						} else {
							shadowedByFinal = true;
						}
					}
					return shadowedByFinal;
				});

			// A binding is collected only when all five checks fail; the same binding may be added
			// more than once.
			if (!isField && !isFinal && !isEffectivelyFinal && !isDeclared && !isShadowedFinalLoopParameter) {
				candidateBindings.add(variableBinding);
			}

		}
		return false;
	}

	public boolean hasCandidates() {
		return !candidateBindings.isEmpty();
	}

}
