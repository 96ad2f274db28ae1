package eu.zaldevex.rules.api;

/**
 * Signals that a binding needed for the analysis could not be resolved.
 */
public class MissingBindingException extends RuleAnalysisException {

	private static final long serialVersionUID = 1L;

	/**
	 * An exception with the given message.
	 */
	public MissingBindingException(String message) {
		super(message);
	}
}
