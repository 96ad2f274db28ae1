package eu.zaldevex.rules.api;

import java.util.List;

/**
 * A visitor that reports its findings as markers instead of applying them. Let a
 * unit accept it, then read {@link #getMarkerEvents()}.
 */
public interface Resolvable {

	/**
	 * @return the descriptor of the rule this resolver reports for
	 */
	RuleDescriptor getRuleDescriptor();

	/**
	 * @return the markers collected so far
	 */
	List<RuleResult2> getMarkerEvents();
}
