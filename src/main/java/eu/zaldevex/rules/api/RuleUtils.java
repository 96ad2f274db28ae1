package eu.zaldevex.rules.api;

/**
 * Static helpers for rules.
 */
public class RuleUtils {

	private RuleUtils() {
		// static helpers only
	}

	/**
	 * @return the context a rule hands to its visitor: the rule's descriptor
	 */
	public static RuleDescriptor createContext(AbstractRule<?> rule) {
		return rule.getDescriptor();
	}
}
