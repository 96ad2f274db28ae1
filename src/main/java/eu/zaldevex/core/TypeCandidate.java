package eu.zaldevex.core;

import org.eclipse.jdt.core.dom.AbstractTypeDeclaration;

/**
 * A non-private type that may be unused, waiting for the reference search.
 */
public class TypeCandidate {

	private final AbstractTypeDeclaration declaration;
	private final AccessModifier accessModifier;
	private final boolean primary;

	/**
	 * Holds the type, its visibility and whether it is the top-level type named after its file.
	 */
	public TypeCandidate(AbstractTypeDeclaration declaration, AccessModifier accessModifier, boolean primary) {
		this.declaration = declaration;
		this.accessModifier = accessModifier;
		this.primary = primary;
	}

	/**
	 * @return the type declaration
	 */
	public AbstractTypeDeclaration getDeclaration() {
		return declaration;
	}

	/**
	 * @return the visibility of the type
	 */
	public AccessModifier getAccessModifier() {
		return accessModifier;
	}

	/**
	 * @return true for the top-level type named after its file
	 */
	public boolean isPrimary() {
		return primary;
	}
}
