package eu.zaldevex.core;

import org.eclipse.core.runtime.Status;

/**
 * Eclipse Status with extended message including source of the status.
 */
public class TracedStatus extends Status {

	private StackTraceElement caller;

	public TracedStatus(int severity, String pluginId, String message) {
		super(severity, pluginId, message);
		captureCaller();
	}

	public TracedStatus(int severity, String pluginId, String message, Throwable exception) {
		super(severity, pluginId, message, exception);
		captureCaller();
	}

	public TracedStatus(int severity, String pluginId, int code, String message, Throwable exception) {
		super(severity, pluginId, code, message, exception);
		captureCaller();
	}

	@Override
	public String getMessage() {
		// Three lines: severity label, caller as Class.method (File:line), then the message, e.g.
		// WARNING, a.B.run (B.java:42), text.
		return String.format("%s%n" + "%s.%s (%s:%d)%n" + "%s", severityLabel(), caller.getClassName(),
				caller.getMethodName(), caller.getFileName(), caller.getLineNumber(), super.getMessage());
	}

	private void captureCaller() {
		/*
		 * Skips this method, the constructor and the direct creator of the
		 * status, keeping the frame that called the creator.
		 */
		caller = Thread.currentThread()
			.getStackTrace()[4];
	}

	/**
	 * OK and CANCEL, like any value other than INFO, WARNING and ERROR, are labelled UNKNOWN.
	 */
	private String severityLabel() {
		int severity = super.getSeverity();
		switch (severity) {
		case Status.INFO:
			return "INFO";
		case Status.WARNING:
			return "WARNING";
		case Status.ERROR:
			return "ERROR";
		default:
			return "UNKNOWN";
		}
	}
}
