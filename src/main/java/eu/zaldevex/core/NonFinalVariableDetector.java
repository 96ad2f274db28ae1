/*
 * Visits a subtree and sets a flag when any `SimpleName` resolves to a variable that is neither
 * declared final nor effectively final. After the first hit, `preVisit2` returns false so no
 * further nodes are entered, and `foundNonFinal` reports the result.
 */
package eu.zaldevex.core;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.IBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.SimpleName;

public class NonFinalVariableDetector extends ASTVisitor {

	private boolean nonFinalVariableFound = false;

	@Override
	public boolean preVisit2(ASTNode node) {
		/* stop visit of AST subtree once non-final variable is found */
		return !nonFinalVariableFound;
	}

	public boolean foundNonFinal() {
		return nonFinalVariableFound;
	}

	@Override
	public boolean visit(SimpleName node) {
		/* check if name refers to a non-final variable */
		IBinding resolveBinding = node.resolveBinding();
		if (resolveBinding != null && IBinding.VARIABLE == resolveBinding.getKind()
				&& resolveBinding instanceof IVariableBinding) {
			IVariableBinding variableBinding = (IVariableBinding) resolveBinding;
			// Unlike `NonFinalLocalDetector`, fields are not excluded here, and names declared
			// within the subtree are checked too.
			if (!Modifier.isFinal(variableBinding.getModifiers()) && !variableBinding.isEffectivelyFinal()) {
				nonFinalVariableFound = true;
			}
		}
		return true;
	}


}
