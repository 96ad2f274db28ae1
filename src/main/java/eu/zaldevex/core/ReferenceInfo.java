package eu.zaldevex.core;

import java.util.Set;

import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.dom.AbstractTypeDeclaration;
import org.eclipse.jdt.core.dom.CompilationUnit;

/**
 * How one test unit references an unused type.
 */
public class ReferenceInfo {

	private final CompilationUnit compilationUnit;
	private final ICompilationUnit unit;
	private final boolean ambiguous;
	private final Set<String> qualifiedReferences;
	private final Set<String> simpleReferences;
	private final Set<AbstractTypeDeclaration> typeReferences;

	/**
	 * Holds the unit and the references found in it by {@link QualifiedReferenceCollector}.
	 */
	public ReferenceInfo(CompilationUnit compilationUnit, ICompilationUnit unit, boolean ambiguous,
			Set<String> qualifiedReferences, Set<String> simpleReferences,
			Set<AbstractTypeDeclaration> typeReferences) {
		this.compilationUnit = compilationUnit;
		this.unit = unit;
		this.ambiguous = ambiguous;
		this.qualifiedReferences = qualifiedReferences;
		this.simpleReferences = simpleReferences;
		this.typeReferences = typeReferences;
	}

	/**
	 * @return the referencing unit
	 */
	public ICompilationUnit getUnit() {
		return unit;
	}

	/**
	 * @return the simple names that reference the type
	 */
	public Set<String> getReferencedNames() {
		return simpleReferences;
	}

	/**
	 * @return the type declarations of the unit that extend or implement the type
	 */
	public Set<AbstractTypeDeclaration> getSuperTypeNames() {
		return typeReferences;
	}
}
