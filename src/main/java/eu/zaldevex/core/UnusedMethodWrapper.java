/*
 * Describes one unused method: the unit that declares it, its access level, its declaration and
 * the test units whose methods refer to it. Path, unit name and method name are read once in the
 * constructor. Equality and hashing use these copies, the access modifier and the declaration
 * node, and ignore the compilation unit and the test references. getEditGroup hands out one
 * TextEditGroup per file path, so every edit for this method in one file is grouped together.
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
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.text.edits.TextEditGroup;

/**
 * wrapper around an method declaration of an unused element 
 *
 */
public class UnusedMethodWrapper implements UnusedElement {

	private CompilationUnit compilationUnit;
	private AccessModifier accessModifier;
	private MethodDeclaration methodDeclaration;
	private List<ReferencingUnit> testReferences;
	private IPath path;
	private String name;
	private String elementName;

	/**
	 * One edit group per compilation unit path, named after the method
	 */
	private Map<IPath, TextEditGroup> editGroups = new HashMap<>();

	public UnusedMethodWrapper(CompilationUnit compilationUnit, AccessModifier accessModifier, MethodDeclaration methodDeclaration,
		List<ReferencingUnit> references) {
		this.compilationUnit = compilationUnit;
		this.accessModifier = accessModifier;
		this.methodDeclaration = methodDeclaration;
		this.testReferences = references;
		// The AST must have been parsed from a Java model unit; a null Java element would fail
		// here.
		IJavaElement javaElement = compilationUnit.getJavaElement();
		this.path = javaElement.getPath();
		this.elementName = javaElement.getElementName();
		this.name = methodDeclaration.getName()
			.getIdentifier();
	}

	public List<ReferencingUnit> getTestReferences() {
		return this.testReferences;
	}

	@Override
	public CompilationUnit getCompilationUnit() {
		return compilationUnit;
	}

	@Override
	public AccessModifier getAccessModifier() {
		return accessModifier;
	}

	public MethodDeclaration getMethodDeclaration() {
		return methodDeclaration;
	}

	@Override
	public IPath getDeclarationPath() {
		return path;
	}

	@Override
	public String getFieldName() {
		return name;
	}

	@Override
	public String getClassDeclarationName() {
		return elementName;
	}

	@Override
	public List<ICompilationUnit> getAffectedUnits() {
		List<ICompilationUnit> result = new ArrayList<>();
		result.add((ICompilationUnit) compilationUnit.getJavaElement());
		for (ReferencingUnit ref : testReferences) {
			result.add(ref.getJavaUnit());
		}
		return Collections.unmodifiableList(result);
	}

	/**
	 * Groups are created on first request and named after the method, so every caller gets the
	 * same group for the same path. For example, removing the method in A.java and two referencing
	 * test methods in ATest.java yields two groups, one per file.
	 */
	public TextEditGroup getEditGroup(ICompilationUnit compilationUnit) {
		IPath unitPath = compilationUnit.getPath();
		if (!editGroups.containsKey(unitPath)) {
			TextEditGroup editGroup = new TextEditGroup(name);
			this.editGroups.put(unitPath, editGroup);
			return editGroup;
		}
		return this.editGroups.get(unitPath);
	}

	@Override
	public int hashCode() {
		return Objects.hash(accessModifier, elementName, name, path.toString(), methodDeclaration);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		UnusedMethodWrapper other = (UnusedMethodWrapper) obj;
		if (accessModifier != other.accessModifier)
			return false;
		if (!Objects.equals(elementName, other.elementName))
			return false;
		if (!Objects.equals(name, other.name))
			return false;
		// Paths are compared as strings, matching the string that hashCode hashes.
		if (!Objects.equals(path.toString(), other.path.toString()))
			return false;
		if (!Objects.equals(methodDeclaration, other.methodDeclaration))
			return false;
		return true;
	}

	@Override
	public String toString() {
		String javaFile = this.compilationUnit.getJavaElement().getElementName();
		return String.format(
				"UnusedMethodWrapper [compilationUnit=%s, accessModifier=%s, methodDeclaration=%s, testReferences=%s]",
				javaFile, accessModifier, methodDeclaration, testReferences);
	}

}
