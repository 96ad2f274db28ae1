/*
 * Scans a tree for a clash with the names in isReservedName: declaring a type with such a name, or
 * using one as a simple type that resolves to a qualified name outside the registry's entry for
 * selectedKey. After accept, hasNoConflict gives the result.
 */
package eu.zaldevex.core;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.Name;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.SimpleType;
import org.eclipse.jdt.core.dom.TypeDeclaration;

class TypeNameConflictVisitor extends ASTVisitor {

	private final TypeNameRegistry registry;
	boolean conflictFound = false;
	
	TypeNameConflictVisitor(TypeNameRegistry registry) {
		this.registry = registry;
	}
	
	/**
	 * Once a conflict is found, returning false here stops the visit of every remaining node.
	 */
	public boolean preVisit2(ASTNode node) {
		return !conflictFound;
	}

	public boolean visit(TypeDeclaration node) {

		String name = node.getName()
			.getIdentifier();
		if (isReservedName(name)) {
			conflictFound = true;
		}

		return true;
	}

	public boolean visit(SimpleType node) {
		Name name = node.getName();
		// Only simple names are checked; qualified type names are never flagged here.
		if (name.isSimpleName() && isConflictingType(((SimpleName) name).getIdentifier(), node)) {
			conflictFound = true;
		}
		return true;
	}

	private boolean isReservedName(String name) {
		if (TypeNameRegistry.PRIMARY_LOGGER_TYPE.equals(name) || "LogManager".equals(name) || TypeNameRegistry.SECONDARY_LOGGER_TYPE.equals(name)) { //$NON-NLS-1$
			return true;
		} else {
			return false;
		}
	}

	private boolean isConflictingType(String name, SimpleType node) {
		
		if (isReservedName(name)) {
			ITypeBinding typeBinding = node.resolveBinding();
			// An unresolved reserved name is not counted as a conflict.
			if (typeBinding != null) {
				String qualifiedName = typeBinding.getQualifiedName();
				if (!registry.qualifiedNamesByKey.get(registry.selectedKey)
					.contains(qualifiedName)) {
					return true;
				}
			}
			
		} 

		return false;
	}
	
	public boolean hasNoConflict() {
		return !conflictFound;
	}
	

}
