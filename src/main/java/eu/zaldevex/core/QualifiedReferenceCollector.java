package eu.zaldevex.core;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.AbstractTypeDeclaration;
import org.eclipse.jdt.core.dom.IBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.ImportDeclaration;
import org.eclipse.jdt.core.dom.QualifiedName;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.TypeDeclaration;

/**
 * Collects how the visited unit references one type: by qualified names, by simple names, and by
 * type declarations that extend or implement it.
 */
public class QualifiedReferenceCollector extends ASTVisitor {

	private final String qualifiedTypeName;
	private final String simpleTypeName;
	private boolean ambiguous;
	private final Set<String> qualifiedReferences = new HashSet<>();
	private final Set<String> simpleReferences = new HashSet<>();
	private final Set<AbstractTypeDeclaration> typeReferences = new HashSet<>();

	/**
	 * A collector for the type of the given qualified name, e.g. "p.Foo".
	 */
	public QualifiedReferenceCollector(String qualifiedTypeName) {
		this.qualifiedTypeName = qualifiedTypeName;
		this.simpleTypeName = qualifiedTypeName.substring(qualifiedTypeName.lastIndexOf('.') + 1);
	}

	@Override
	public boolean visit(ImportDeclaration node) {
		String name = node.getName()
			.getFullyQualifiedName();
		if (!node.isStatic() && !node.isOnDemand() && qualifiedTypeName.equals(name)) {
			qualifiedReferences.add(name);
		}
		return false;
	}

	@Override
	public boolean visit(QualifiedName node) {
		if (qualifiedTypeName.equals(node.getFullyQualifiedName())) {
			qualifiedReferences.add(qualifiedTypeName);
			return false;
		}
		return true;
	}

	@Override
	public boolean visit(SimpleName node) {
		if (!simpleTypeName.equals(node.getIdentifier())) {
			return true;
		}
		IBinding binding = node.resolveBinding();
		if (binding instanceof ITypeBinding && qualifiedTypeName.equals(((ITypeBinding) binding).getErasure()
			.getQualifiedName())) {
			simpleReferences.add(node.getIdentifier());
		} else {
			ambiguous = true;
		}
		return true;
	}

	@Override
	public boolean visit(TypeDeclaration node) {
		Type superclass = node.getSuperclassType();
		if (superclass != null && isTargetType(superclass)) {
			typeReferences.add(node);
		}
		for (Object superInterface : node.superInterfaceTypes()) {
			if (isTargetType((Type) superInterface)) {
				typeReferences.add(node);
			}
		}
		return true;
	}

	private boolean isTargetType(Type type) {
		ITypeBinding binding = type.resolveBinding();
		return binding != null && qualifiedTypeName.equals(binding.getErasure()
			.getQualifiedName());
	}

	/**
	 * @return true when the simple name of the type also stands for something else here, or is
	 *         unresolved
	 */
	public boolean isAmbiguous() {
		return ambiguous;
	}

	/**
	 * @return the qualified names that reference the type
	 */
	public Set<String> getQualifiedReferences() {
		return qualifiedReferences;
	}

	/**
	 * @return the simple names that reference the type
	 */
	public Set<String> getSimpleReferences() {
		return simpleReferences;
	}

	/**
	 * @return the type declarations that extend or implement the type
	 */
	public Set<AbstractTypeDeclaration> getTypeReferences() {
		return typeReferences;
	}
}
