package eu.zaldevex.core;

import java.util.List;

import org.eclipse.core.runtime.IPath;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.dom.CompilationUnit;

/**
 * A read-only view of one unused element found by a search.
 */
public interface UnusedElement {

	/**
	 * @return the parsed unit that declares the element
	 */
	CompilationUnit getCompilationUnit();

	/**
	 * @return the visibility of the element
	 */
	AccessModifier getAccessModifier();

	/**
	 * @return the path of the declaring file
	 */
	IPath getDeclarationPath();

	/**
	 * @return the name of the element
	 */
	String getFieldName();

	/**
	 * @return the name of the declaring file
	 */
	String getClassDeclarationName();

	/**
	 * @return the units that the removal of the element edits, the declaring one first
	 */
	List<ICompilationUnit> getAffectedUnits();
}
