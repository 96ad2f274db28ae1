/*
 * Search requestor that adds only matches reported as accurate to the caller's list, which it
 * holds by reference rather than copying.
 */
package eu.zaldevex.core;

import java.util.List;

import org.eclipse.jdt.core.search.SearchMatch;
import org.eclipse.jdt.core.search.SearchRequestor;

/**
 * Collects only accurate matches.
 */
class ExactMatchCollector extends SearchRequestor {

	private final List matches;

	ExactMatchCollector(List matches) {
		this.matches = matches;
	}

	public void acceptSearchMatch(SearchMatch match) {
		if (match.getAccuracy() == SearchMatch.A_ACCURATE) {
			matches.add(match);
		}
	}
}
