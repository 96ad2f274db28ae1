/*
 * Unchecked exception that carries only a message string.
 */
package eu.zaldevex.core;

public class RuleRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 7357897454464472862L;

	public RuleRuntimeException(String message) {
		super(message);
	}

}
