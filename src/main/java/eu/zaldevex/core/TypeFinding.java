package eu.zaldevex.core;

import java.util.Collections;
import java.util.List;

import org.eclipse.jdt.core.dom.AbstractTypeDeclaration;
import org.eclipse.jdt.core.dom.CompilationUnit;

/**
 * An unused type, with the test units that reference it and go with it.
 */
public class TypeFinding {

	private final CompilationUnit compilationUnit;
	private final AccessModifier accessModifier;
	private final AbstractTypeDeclaration declaration;
	private final boolean primary;
	private final List<ReferenceInfo> references;

	/**
	 * An unused type with no references.
	 */
	public TypeFinding(CompilationUnit compilationUnit, AccessModifier accessModifier,
			AbstractTypeDeclaration declaration, boolean primary) {
		this(compilationUnit, accessModifier, declaration, primary, Collections.emptyList());
	}

	/**
	 * An unused type referenced only by the given test units.
	 */
	public TypeFinding(CompilationUnit compilationUnit, AccessModifier accessModifier,
			AbstractTypeDeclaration declaration, boolean primary, List<ReferenceInfo> references) {
		this.compilationUnit = compilationUnit;
		this.accessModifier = accessModifier;
		this.declaration = declaration;
		this.primary = primary;
		this.references = references;
	}

	/**
	 * @return the units that reference the type
	 */
	public List<ReferenceInfo> getReferences() {
		return references;
	}

	/**
	 * @return the type declaration
	 */
	public AbstractTypeDeclaration getNode() {
		return declaration;
	}
}
