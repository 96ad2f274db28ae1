package eu.zaldevex.rules.api;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.SimpleName;

/**
 * Collects, in source order, every simple name of the visited subtree, whether it names a
 * variable, a method or a type.
 */
public class SimpleNameCollector extends ASTVisitor {

	private final List<SimpleName> simpleNames = new ArrayList<>();

	@Override
	public boolean visit(SimpleName node) {
		simpleNames.add(node);
		return true;
	}

	/**
	 * The names found so far.
	 */
	public List<SimpleName> getSimpleNames() {
		return simpleNames;
	}
}
