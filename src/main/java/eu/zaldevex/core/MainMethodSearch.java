package eu.zaldevex.core;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.search.IJavaSearchConstants;
import org.eclipse.jdt.core.search.IJavaSearchScope;
import org.eclipse.jdt.core.search.SearchEngine;
import org.eclipse.jdt.core.search.SearchMatch;
import org.eclipse.jdt.core.search.SearchParticipant;
import org.eclipse.jdt.core.search.SearchPattern;
import org.eclipse.jdt.core.search.SearchRequestor;

/**
 * Finds references to main(String[]) methods.
 */
public class MainMethodSearch {

	private MainMethodSearch() {
	}

	/**
	 * Finds accurate references to the main(String[]) method of the given type
	 * in the workspace.
	 * 
	 * @param typeBinding
	 *            the type declaring the main method
	 * @return the list of search matches found
	 */
	public static List<SearchMatch> findMainMethodCalls(ITypeBinding typeBinding) {

		// The query has the form "p.App.main(String[]) void" and is matched exactly.
		String qualifiedName = typeBinding.getQualifiedName();
		String query = qualifiedName + ".main(String[]) void"; //$NON-NLS-1$
		List<SearchMatch> matchList = new LinkedList<>();

		SearchPattern pattern = SearchPattern.createPattern(query, IJavaSearchConstants.METHOD,
				IJavaSearchConstants.REFERENCES, SearchPattern.R_EXACT_MATCH);
		SearchEngine searchEngine = new SearchEngine();
		// The whole workspace is searched, whatever project declares the type.
		IJavaSearchScope workspaceScope = SearchEngine.createWorkspaceScope();
		SearchRequestor requestor = createRequestor(matchList);
		SearchParticipant[] defaultParticipant = new SearchParticipant[] {
				SearchEngine.getDefaultSearchParticipant() };
		try {
			// Passes no progress monitor, so the search cannot be cancelled here.
			searchEngine.search(pattern, defaultParticipant, workspaceScope, requestor,
					null);
		} catch (CoreException e) {
			// Returns any matches collected before the failure, so a failed search looks the same
			// as one with fewer or no references.
			return matchList;
		}
		return matchList;
	}

	private static SearchRequestor createRequestor(List<SearchMatch> matchList) {
		return new ExactMatchCollector(matchList);
	}
}
