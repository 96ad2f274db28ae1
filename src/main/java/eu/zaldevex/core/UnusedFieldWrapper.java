/*
 * Describes one unused field. It holds the declaring fragment, the statements in its own unit that
 * reference it, and a FieldReference for each other unit that references it. The declaring unit's
 * path and element name, and the field name, are read once in the constructor. getTextEditGroup
 * gives out one TextEditGroup per unit path, created on first request and named after the field,
 * so every edit for this field in a unit shares one group.
 */
package eu.zaldevex.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.eclipse.core.runtime.IPath;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.ExpressionStatement;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.text.edits.TextEditGroup;

/**
 * Wrapper class to hold the field fragment and its matching references.
 */
public class UnusedFieldWrapper implements UnusedElement {

	private VariableDeclarationFragment fragment;
	private String fieldName;
	private List<ExpressionStatement> referenceStatements;
	private List<FieldReference> references = new ArrayList<>();
	private AccessModifier accessModifier;
	private IPath declarationPath;
	private String classDeclarationName;
	private CompilationUnit compilationUnit;

	/**
	 * Groups keyed by unit path and filled on demand by getTextEditGroup.
	 */
	private Map<IPath, TextEditGroup> textEditGroups = new HashMap<>();

	public UnusedFieldWrapper(CompilationUnit compilationUnit, AccessModifier accessModifier,
			VariableDeclarationFragment fragment, List<ExpressionStatement> referenceStatements,
			List<FieldReference> references) {
		this.compilationUnit = compilationUnit;
		// The compilation unit must have a Java element, since its path and name are read from it
		// here.
		IJavaElement javaElement = compilationUnit.getJavaElement();
		this.declarationPath = javaElement.getPath();
		this.classDeclarationName = javaElement.getElementName();
		this.fragment = fragment;
		this.referenceStatements = referenceStatements;
		this.references = references;
		this.accessModifier = accessModifier;
		this.fieldName = fragment.getName()
			.getIdentifier();
	}

	public VariableDeclarationFragment getFragment() {
		return this.fragment;
	}

	public List<ExpressionStatement> getReferenceStatements() {
		return this.referenceStatements;
	}

	public List<FieldReference> getReferences() {
		return this.references;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see eu.zaldevex.core.UnusedElement#getCompilationUnit()
	 */
	@Override
	public CompilationUnit getCompilationUnit() {
		return this.compilationUnit;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see eu.zaldevex.core.UnusedElement#getAccessModifier()
	 */
	@Override
	public AccessModifier getAccessModifier() {
		return this.accessModifier;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see eu.zaldevex.core.UnusedElement#getDeclarationPath()
	 */
	@Override
	public IPath getDeclarationPath() {
		return this.declarationPath;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see eu.zaldevex.core.UnusedElement#getFieldName()
	 */
	@Override
	public String getFieldName() {
		return this.fieldName;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see eu.zaldevex.core.UnusedElement#getClassDeclarationName()
	 */
	@Override
	public String getClassDeclarationName() {
		return this.classDeclarationName;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see eu.zaldevex.core.UnusedElement#getAffectedUnits()
	 */
	@Override
	public List<ICompilationUnit> getAffectedUnits() {
		// The declaring unit comes first, then one unit per FieldReference in order, and repeats
		// are kept. The cast expects the declaring unit's Java element to be an ICompilationUnit.
		List<ICompilationUnit> result = new ArrayList<>();
		result.add((ICompilationUnit) compilationUnit.getJavaElement());
		for (FieldReference reference : references) {
			result.add(reference.getICompilationUnit());
		}
		return Collections.unmodifiableList(result);
	}

	/**
	 * Keyed by path rather than by handle, so two handles for the same file get the same group.
	 */
	public TextEditGroup getTextEditGroup(ICompilationUnit cu) {
		IPath path = cu.getPath();
		if (!textEditGroups.containsKey(path)) {
			TextEditGroup textEditGroup = new TextEditGroup(fieldName);
			textEditGroups.put(path, textEditGroup);
			return textEditGroup;
		} else {
			return textEditGroups.get(path);
		}
	}

	@Override
	public int hashCode() {
		// declarationPath and textEditGroups are left out of hash and equality. AST nodes compare
		// by identity, so two wrappers are equal only if they share the same compilationUnit and
		// fragment objects.
		return Objects.hash(this.accessModifier, this.classDeclarationName, this.compilationUnit, this.fieldName,
				this.fragment, this.referenceStatements, this.references);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof UnusedFieldWrapper))
			return false;
		UnusedFieldWrapper other = (UnusedFieldWrapper) obj;
		return this.accessModifier == other.accessModifier
				&& Objects.equals(this.classDeclarationName, other.classDeclarationName)
				&& Objects.equals(this.compilationUnit, other.compilationUnit)
				&& Objects.equals(this.fieldName, other.fieldName) && Objects.equals(this.fragment, other.fragment)
				&& Objects.equals(this.referenceStatements, other.referenceStatements)
				&& Objects.equals(this.references, other.references);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// References and reference statements are left out to keep the text short.
		return String.format(
				"UnusedFieldWrapper [fieldName=%s, fragment=%s, accessModifier=%s, declarationPath=%s, classDeclarationName=%s]",
				fieldName, fragment, accessModifier, declarationPath, classDeclarationName);
	}

}
