package eu.zaldevex.rules.api;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.AbstractTypeDeclaration;
import org.eclipse.jdt.core.dom.BodyDeclaration;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.SimpleName;

/**
 * Remembers, per method, initializer or field declaration, the identifiers in use, so that a new
 * variable can be given a free name. The caller stores a scope before asking and clears the scopes
 * as its traversal leaves them.
 */
public class IdentifierScope {

	private final Map<ASTNode, Set<String>> identifiers = new HashMap<>();
	private ASTNode currentScope;

	/**
	 * The enclosing method, initializer or field declaration of the node.
	 */
	public Optional<ASTNode> findEnclosingScope(ASTNode node) {
		return Optional.ofNullable(NodeUtils.getEnclosingScope(node));
	}

	/**
	 * Collects the identifiers of the scope unless they are known, and makes it the current scope.
	 * A null scope leaves no current scope.
	 */
	public void storeIdentifiers(ASTNode scope) {
		currentScope = scope;
		if (scope == null || identifiers.containsKey(scope)) {
			return;
		}
		SimpleNameCollector collector = new SimpleNameCollector();
		scope.accept(collector);
		identifiers.put(scope, collector.getSimpleNames()
			.stream()
			.map(SimpleName::getIdentifier)
			.collect(Collectors.toCollection(HashSet::new)));
	}

	/**
	 * Adds a name that was introduced in the scope.
	 */
	public void addIdentifier(ASTNode scope, String name) {
		identifiers.computeIfAbsent(scope, key -> new HashSet<>())
			.add(name);
	}

	/**
	 * Whether the name is in use in the current scope.
	 */
	public boolean isInScope(String name) {
		return currentScope != null && identifiers.getOrDefault(currentScope, Set.of())
			.contains(name);
	}

	/**
	 * Forgets every scope.
	 */
	public void clearCompilationUnitScope(CompilationUnit unit) {
		identifiers.clear();
		currentScope = null;
	}

	/**
	 * Forgets the scopes inside the type.
	 */
	public void clearTypeScope(AbstractTypeDeclaration type) {
		identifiers.keySet()
			.removeIf(scope -> isInside(scope, type));
		if (currentScope != null && isInside(currentScope, type)) {
			currentScope = null;
		}
	}

	/**
	 * Forgets the scope of the body declaration.
	 */
	public void clearBodyScope(BodyDeclaration body) {
		identifiers.remove(body);
		if (currentScope == body) {
			currentScope = null;
		}
	}

	private static boolean isInside(ASTNode node, ASTNode ancestor) {
		for (ASTNode current = node; current != null; current = current.getParent()) {
			if (current == ancestor) {
				return true;
			}
		}
		return false;
	}
}
