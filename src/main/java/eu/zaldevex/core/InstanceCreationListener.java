package eu.zaldevex.core;

import org.eclipse.jdt.core.dom.ClassInstanceCreation;

/**
 * Interface for listener calls on instance creation.
 *
 */
public interface InstanceCreationListener {

	/**
	 * Notifies the listener that the node is visited.
	 * 
	 * @param instanceCreation
	 *            the node that is visited.
	 */
	default void onInstanceCreation(ClassInstanceCreation instanceCreation) {
		/* Consume event. */
	}
}
