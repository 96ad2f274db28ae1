package eu.zaldevex.core;

import org.eclipse.jdt.core.dom.TryStatement;

/**
 * An interface that declares a visit(TryStatement) observer.
 *
 */
public interface TryVisitor {

	/**
	 * Consumes the try event by default; override only to handle it.
	 */
	default void onTry(TryStatement statement) {
		/* The default behaviour is to consume the event. */
	}

}
