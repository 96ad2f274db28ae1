package eu.zaldevex.core;

import java.util.List;

import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.ExpressionStatement;

/**
 * A unit that references an unused field, with the statements in it that only write the field.
 */
public class FieldReference {

	private final CompilationUnit compilationUnit;
	private final ICompilationUnit unit;
	private final List<ExpressionStatement> referenceStatements;

	/**
	 * Holds the parsed unit, its Java element and its write-only statements of the field.
	 */
	public FieldReference(CompilationUnit compilationUnit, ICompilationUnit unit,
			List<ExpressionStatement> referenceStatements) {
		this.compilationUnit = compilationUnit;
		this.unit = unit;
		this.referenceStatements = referenceStatements;
	}

	/**
	 * @return the parsed referencing unit
	 */
	public CompilationUnit getCompilationUnit() {
		return compilationUnit;
	}

	/**
	 * @return the referencing unit
	 */
	public ICompilationUnit getICompilationUnit() {
		return unit;
	}

	/**
	 * @return the statements that only write the field
	 */
	public List<ExpressionStatement> getReferenceStatements() {
		return referenceStatements;
	}
}
