/*
 * Scans code and records every break, continue and return. It also records each variable reference
 * that is not a field, final, effectively final, declared in the scanned code, or an acceptable
 * loop variable. isSafeToExtract combines these records with the inherited unsupported-node flags,
 * so it means something only after the code has been visited. Enhanced-for nesting is tracked so
 * that each loop variable can be judged by how deep it lies relative to the reference.
 */
package eu.zaldevex.core;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.jdt.core.dom.BreakStatement;
import org.eclipse.jdt.core.dom.ContinueStatement;
import org.eclipse.jdt.core.dom.EnhancedForStatement;
import org.eclipse.jdt.core.dom.IBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.ReturnStatement;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;

public class FinalVariableCollector extends AbstractVisitorRule {
	
	private List<SimpleName> declaredNames = new LinkedList<>();
	/**
	 * Maps each loop variable name to the number of enhanced-for loops entered since it was
	 * introduced. The constructor seeds the given name at depth 0. Entering a loop raises every
	 * depth by one and starts the new loop's variable at 0.
	 */
	private Map<SimpleName, Integer> loopDepthByName = new HashMap<>();
	private boolean hasBreak = false;
	private boolean hasContinue = false;
	private boolean hasReturn = false;
	private List<IVariableBinding> unsafeVariables = new LinkedList<>();
	
	public FinalVariableCollector(SimpleName ignoredName) {
		loopDepthByName.put(ignoredName, 0);
	}
	
	@Override
	public boolean visit(BreakStatement node) {
		this.hasBreak = true;
		// Returning false skips the statement's children, because the flag alone rules out
		// extraction; a break inside a nested loop is counted too.
		return false;
	}
	
	@Override
	public boolean visit(ContinueStatement node) {
		this.hasContinue = true;
		return false;
	}
	
	@Override
	public boolean visit(ReturnStatement node) {
		this.hasReturn = true;
		return false;
	}
	
	@Override
	public boolean visit(VariableDeclarationFragment node) {
		this.declaredNames.add(node.getName());
		return true;
	}
	
	@Override
	public boolean visit(EnhancedForStatement node) {
		loopDepthByName.entrySet().stream().forEach(entry -> entry.setValue(entry.getValue() + 1));
		loopDepthByName.put(node.getParameter().getName(), 0);
		return true;
	}
	
	@Override
	public void endVisit(EnhancedForStatement node) {
		loopDepthByName.remove(node.getParameter().getName());
		loopDepthByName.entrySet().stream().forEach(entry -> entry.setValue(entry.getValue() - 1));
	}
	
	@Override
	public boolean visit(SimpleName node) {
		IBinding nameBinding = node.resolveBinding();
		if(!(nameBinding instanceof IVariableBinding)) {
			return false;
		}
		
		IVariableBinding varBinding = (IVariableBinding)nameBinding;
		boolean isField = varBinding.isField();
		boolean isFinal = Modifier.isFinal(varBinding.getModifiers());
		boolean isEffectivelyFinal = varBinding.isEffectivelyFinal();
		boolean isDeclaredLocalVar = declaredNames.stream()
				.anyMatch(name -> name.getIdentifier().equals(node.getIdentifier()));
		// A name matching a depth-0 entry is always accepted; that entry is the innermost loop
		// variable, or the seeded name when no loop has been entered. For example, a reference to
		// the seeded name inside one nested loop sees depth 1 and is accepted only if that binding
		// is final or effectively final.
		boolean isLoopVar = loopDepthByName.entrySet().stream()
				.anyMatch(entry -> {
					boolean varUsedInTarget = false;
					if(entry.getKey().getIdentifier().equals(node.getIdentifier())) {
						if(entry.getValue() > 0) {
							IVariableBinding loopVarBinding = (IVariableBinding)entry.getKey().resolveBinding();
							varUsedInTarget = loopVarBinding.isEffectivelyFinal() || Modifier.isFinal(loopVarBinding.getModifiers());
						} else {
							varUsedInTarget = true;
						}
					}
					return varUsedInTarget;
				});
		
		if(!(isField || isFinal || isEffectivelyFinal || isDeclaredLocalVar || isLoopVar)) {
			this.unsafeVariables.add(varBinding);
		}
		
		return false;
	}
	
	public boolean isSafeToExtract() {
		return (!hasBreak && !hasContinue && !hasReturn && !unsupportedNodeFound && !unsupportedReferenceFound && unsafeVariables.isEmpty()) ? true : false;
	}
}
