package eu.zaldevex.rules.api;

/**
 * Checked exception base of rule failures; the variants with a detail string
 * keep it beside the message.
 */
public class RuleFailureException extends Exception {

	private static final long serialVersionUID = 1L;

	private final String detail;

	public RuleFailureException() {
		super();
		this.detail = null;
	}

	public RuleFailureException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
		this.detail = null;
	}

	public RuleFailureException(String message, Throwable cause) {
		super(message, cause);
		this.detail = null;
	}

	public RuleFailureException(String message) {
		super(message);
		this.detail = null;
	}

	public RuleFailureException(Throwable cause) {
		super(cause);
		this.detail = null;
	}

	public RuleFailureException(String message, String detail, Throwable cause, boolean enableSuppression,
			boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
		this.detail = detail;
	}

	public RuleFailureException(String message, String detail, Throwable cause) {
		super(message, cause);
		this.detail = detail;
	}

	public RuleFailureException(String message, String detail) {
		super(message);
		this.detail = detail;
	}
}
