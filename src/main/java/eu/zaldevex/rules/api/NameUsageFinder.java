package eu.zaldevex.rules.api;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.IBinding;
import org.eclipse.jdt.core.dom.SimpleName;

/**
 * Collects, in source order, the simple names of the visited subtree that denote the same
 * variable as the given name, its declaration included. Without a binding of the given name, the
 * identifier alone decides.
 */
public class NameUsageFinder extends ASTVisitor {

	private final SimpleName name;
	private final IBinding binding;
	private final List<SimpleName> usages = new ArrayList<>();

	/**
	 * A finder for the usages of the given name.
	 */
	public NameUsageFinder(SimpleName name) {
		this.name = name;
		this.binding = name.resolveBinding();
	}

	@Override
	public boolean visit(SimpleName node) {
		if (node.getIdentifier()
			.equals(name.getIdentifier()) && (binding == null || binding.isEqualTo(node.resolveBinding()))) {
			usages.add(node);
		}
		return true;
	}

	/**
	 * The usages found so far.
	 */
	public List<SimpleName> getUsages() {
		return usages;
	}
}
