package eu.zaldevex.core;

import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;

/**
 * T is the type of the node handed in as toFollow.
 */
public interface ParameterVisitor<T> {
	/**
	 * Consumes the event by default; implementers override only when needed.
	 */
	default void onParameter(T toFollow, SimpleName simpleName, SingleVariableDeclaration parameter) {
		/* The default behaviour is to consume the event. */
	}
}
