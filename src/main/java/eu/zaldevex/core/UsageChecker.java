package eu.zaldevex.core;

import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.AbstractTypeDeclaration;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.IBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.TypeDeclaration;

/**
 * Tells whether a type is used or inherited outside its own declaration in the visited node.
 */
public class UsageChecker extends ASTVisitor {

	private final AbstractTypeDeclaration typeDeclaration;
	private final ITypeBinding typeBinding;
	private boolean externallyUsed;
	private boolean inherited;

	/**
	 * A checker for the given type.
	 */
	public UsageChecker(AbstractTypeDeclaration typeDeclaration) {
		this.typeDeclaration = typeDeclaration;
		this.typeBinding = typeDeclaration.resolveBinding();
	}

	@Override
	public boolean visit(TypeDeclaration node) {
		if (node == typeDeclaration) {
			return false;
		}
		if (isTargetType(node.getSuperclassType())) {
			inherited = true;
		}
		for (Object superInterface : node.superInterfaceTypes()) {
			if (isTargetType((Type) superInterface)) {
				inherited = true;
			}
		}
		return true;
	}

	@Override
	public boolean visit(ClassInstanceCreation node) {
		if (node.getAnonymousClassDeclaration() != null && isTargetType(node.getType())) {
			inherited = true;
		}
		return true;
	}

	@Override
	public boolean visit(SimpleName node) {
		if (!node.getIdentifier()
			.equals(typeDeclaration.getName()
				.getIdentifier())) {
			return true;
		}
		IBinding binding = node.resolveBinding();
		if (binding == null || binding instanceof ITypeBinding && isTarget((ITypeBinding) binding)) {
			externallyUsed = true;
		}
		return true;
	}

	private boolean isTargetType(Type type) {
		return type != null && isTarget(type.resolveBinding());
	}

	private boolean isTarget(ITypeBinding binding) {
		return binding != null && binding.getErasure()
			.isEqualTo(typeBinding);
	}

	/**
	 * @return true when a name outside the type's own declaration refers to it
	 */
	public boolean isExternallyUsed() {
		return externallyUsed;
	}

	/**
	 * @return true when another type extends or implements the type
	 */
	public boolean isInherited() {
		return inherited;
	}
}
