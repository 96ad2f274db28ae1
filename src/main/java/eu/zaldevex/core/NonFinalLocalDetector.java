/*
 * Visits a subtree and records whether any name resolves to a non-field variable that is neither
 * declared final nor effectively final. Names declared inside the subtree, plus any passed to the
 * constructor, are collected as they are met and then ignored. As a result, mainly variables from
 * outside the subtree are checked. Once the flag is set, `preVisit2` stops any further descent.
 */
package eu.zaldevex.core;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.IBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;

public class NonFinalLocalDetector extends ASTVisitor {

	private List<String> declaredNames = new ArrayList<>();
	private boolean nonFinalLocalFound = false;

	public NonFinalLocalDetector() {
		// nothing to add
	}

	/**
	 * The given names are copied into this detector's own list, so later additions do not reach
	 * the caller's list.
	 */
	public NonFinalLocalDetector(List<String> previousNames) {
		this.declaredNames.addAll(previousNames);
	}

	@Override
	public boolean preVisit2(ASTNode node) {
		/* stop visit of AST subtree once non-final local variable is found */
		return !nonFinalLocalFound;
	}

	public boolean foundNonFinalLocal() {
		return nonFinalLocalFound;
	}

	@Override
	public boolean visit(SimpleName node) {
		// Matching is by identifier text, so a later name with the same spelling is skipped even
		// if it resolves to a different variable. A use met before its declaration is still
		// checked.
		if (node.getLocationInParent() == VariableDeclarationFragment.NAME_PROPERTY) {
			declaredNames.add(node.getIdentifier());
			return false;
		} else if (declaredNames.contains(node.getIdentifier())) {
			// variable declared earlier -> skip it
			return false;
		}
		/* check if name refers to a non-final local variable */
		IBinding resolveBinding = node.resolveBinding();
		if (resolveBinding != null && IBinding.VARIABLE == resolveBinding.getKind()
				&& resolveBinding instanceof IVariableBinding) {
			IVariableBinding variableBinding = (IVariableBinding) resolveBinding;
			// Fields are excluded. Parameters and locals count unless they are final or
			// effectively final.
			if (!variableBinding.isField() && !Modifier.isFinal(variableBinding.getModifiers())
					&& !variableBinding.isEffectivelyFinal()) {
				nonFinalLocalFound = true;
			}
		}
		return true;
	}


}
