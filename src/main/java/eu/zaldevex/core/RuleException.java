/*
 * An exception type whose constructors forward directly to ResultFactory. It mirrors the standard
 * message, cause and suppression constructors, and adds variants that also take a detail string.
 */
package eu.zaldevex.core;

import eu.zaldevex.rules.api.ResultFactory;

public class RuleException extends ResultFactory {

	/**
	 * Fixes the serialization identity, so serialized instances stay readable while the class
	 * shape is unchanged.
	 */
	private static final long serialVersionUID = 226771914518618608L;

	public RuleException() {
		super();
	}

	public RuleException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

	public RuleException(String message, Throwable cause) {
		super(message, cause);
	}

	public RuleException(String message) {
		super(message);
	}

	public RuleException(Throwable cause) {
		super(cause);
	}

	/**
	 * The detail text is passed alongside the message; how it is used is up to the superclass.
	 */
	public RuleException(String message, String detail, Throwable cause, boolean enableSuppression,
			boolean writableStackTrace) {
		super(message, detail, cause, enableSuppression, writableStackTrace);
	}

	public RuleException(String message, String detail, Throwable cause) {
		super(message, detail, cause);
	}

	public RuleException(String message, String detail) {
		super(message, detail);
	}

}
