/*
 * Checked exception that can carry a detail string next to its message. Each of the eight
 * constructors passes its message, cause and flags to Exception unchanged and sets detail; the
 * five that take no detail set it to null.
 */
package eu.zaldevex.rules.api;

/**
 * Checked exception base of rule failures; the variants with a detail string
 * keep it beside the message.
 */
public class ResultFactory extends Exception {

	private static final long serialVersionUID = 1L;

	private final String detail;

	public ResultFactory() {
		super();
		this.detail = null;
	}

	/**
	 * With enableSuppression false, addSuppressed records nothing; with writableStackTrace false,
	 * no stack trace is filled in.
	 */
	public ResultFactory(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
		this.detail = null;
	}

	public ResultFactory(String message, Throwable cause) {
		super(message, cause);
		this.detail = null;
	}

	public ResultFactory(String message) {
		super(message);
		this.detail = null;
	}

	public ResultFactory(Throwable cause) {
		super(cause);
		this.detail = null;
	}

	public ResultFactory(String message, String detail, Throwable cause, boolean enableSuppression,
			boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
		this.detail = detail;
	}

	public ResultFactory(String message, String detail, Throwable cause) {
		super(message, cause);
		this.detail = detail;
	}

	public ResultFactory(String message, String detail) {
		super(message);
		this.detail = detail;
	}
}
