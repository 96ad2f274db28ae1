package eu.zaldevex.core;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.search.SearchEngine;
import org.eclipse.jdt.core.search.SearchMatch;
import org.eclipse.jdt.core.search.SearchParticipant;
import org.eclipse.jdt.core.search.SearchPattern;

/**
 * Runs a reference search of the JDT search engine over a scope and keeps the accurate matches
 * and their compilation units.
 */
public class ReferenceSearch {

	private final IJavaElement[] scope;
	private Set<ICompilationUnit> referencingUnits = new HashSet<>();

	/**
	 * A search over the given projects or other Java elements.
	 */
	public ReferenceSearch(IJavaElement[] scope) {
		this.scope = scope;
	}

	/**
	 * Searches the accurate matches of the pattern.
	 *
	 * @param pattern
	 *            the reference pattern
	 * @param name
	 *            the name the matches carry
	 * @return the matches, an empty list when there are none; empty when the search fails, the
	 *         scope is empty or a match lies outside a compilation unit
	 */
	public Optional<List<NamedSearchMatch>> performSearch(SearchPattern pattern, String name) {
		referencingUnits = new HashSet<>();
		if (pattern == null || scope.length == 0) {
			return Optional.empty();
		}
		List<SearchMatch> matches = new ArrayList<>();
		try {
			new SearchEngine().search(pattern, new SearchParticipant[] { SearchEngine.getDefaultSearchParticipant() },
					SearchEngine.createJavaSearchScope(scope), new ExactMatchCollector(matches), null);
		} catch (CoreException e) {
			return Optional.empty();
		}
		List<NamedSearchMatch> result = new ArrayList<>();
		for (SearchMatch match : matches) {
			ICompilationUnit unit = (ICompilationUnit) ((IJavaElement) match.getElement())
				.getAncestor(IJavaElement.COMPILATION_UNIT);
			if (unit == null) {
				return Optional.empty();
			}
			result.add(new NamedSearchMatch(match, name, unit));
			referencingUnits.add(unit);
		}
		return Optional.of(result);
	}

	/**
	 * @return the units of the matches of the last search
	 */
	public Set<ICompilationUnit> getReferencingUnits() {
		return referencingUnits;
	}
}
