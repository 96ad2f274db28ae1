/*
 * Finds every reference to the field declared by a variable fragment, searching only the scope
 * elements given at construction. It also records which compilation units that search reported as
 * referencing the field. Call getModifiedUnits after searchReferences; it reflects only the most
 * recent search.
 */
package eu.zaldevex.core;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IField;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.search.IJavaSearchConstants;
import org.eclipse.jdt.core.search.SearchPattern;

public class FieldReferenceFinder {
	
	private Set<ICompilationUnit> modifiedUnits;
	private IJavaElement[] scope;

	public FieldReferenceFinder(IJavaElement[] scope) {
		this.modifiedUnits = new HashSet<>();
		this.scope = scope;
	}

	public Optional<List<NamedSearchMatch>> searchReferences(VariableDeclarationFragment fragment) {
		IVariableBinding variableBinding = fragment.resolveBinding();
		// A fragment whose binding cannot be resolved yields an empty result without searching,
		// and the units from the previous search stay in place.
		if(variableBinding == null) {
			return Optional.empty();
		}
		SearchPattern pattern = SearchPattern.createPattern((IField) variableBinding.getJavaElement(),
				IJavaSearchConstants.REFERENCES);
		ReferenceSearch search = new ReferenceSearch(scope);
		String variableName = fragment.getName()
			.getIdentifier();
		Optional<List<NamedSearchMatch>> result = search.performSearch(pattern, variableName);
		// The units are replaced, not merged, so callers must collect them after each search.
		modifiedUnits = search.getReferencingUnits();
	
		return result;
	}
	
	public Set<ICompilationUnit> getModifiedUnits() {
		return modifiedUnits;
	}

}
