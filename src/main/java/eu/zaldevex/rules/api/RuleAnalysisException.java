package eu.zaldevex.rules.api;

/**
 * Signals that a rule could not analyse a node. Unchecked: a rule treats it as "no match".
 */
public class RuleAnalysisException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * An exception with the given message.
	 */
	public RuleAnalysisException(String message) {
		super(message);
	}
}
