package eu.zaldevex.core;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.IBinding;
import org.eclipse.jdt.core.dom.SimpleName;

/**
 * Collects all instances of {@link SimpleName} which have bindings of kind
 * {@link IBinding#VARIABLE}.
 *
 */
public class VariableNameCollector extends ASTVisitor {

	private List<SimpleName> names = new ArrayList<>();

	@Override
	public boolean visit(SimpleName name) {
		// Names without a resolved binding are skipped; fields, local variables and parameters all
		// have bindings of kind VARIABLE.
		if (name.resolveBinding() != null && name.resolveBinding()
			.getKind() == IBinding.VARIABLE) {
			names.add(name);
		}
		return true;
	}

	public List<SimpleName> getNames() {
		return names;
	}
}
