package eu.zaldevex.core;

import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.IBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.SimpleName;

/**
 * Tells whether the visited member touches nothing declared outside itself.
 */
public class AccessChecker extends ASTVisitor {

	private boolean localOnly = true;

	@Override
	public boolean visit(SimpleName node) {
		if (node.isDeclaration()) {
			return true;
		}
		IBinding binding = node.resolveBinding();
		if (binding == null) {
			return true;
		}
		if (binding.getKind() != IBinding.VARIABLE || ((IVariableBinding) binding).isField()) {
			localOnly = false;
		}
		return true;
	}

	/**
	 * @return true when every name in the member is one of its own parameters or locals
	 */
	public boolean isLocalOnly() {
		return localOnly;
	}
}
