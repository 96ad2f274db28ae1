package eu.zaldevex.core;

import java.util.List;

import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;

/**
 * Interface for listener calls on a ClassInstanceCreation with parameters and a block.
 *
 */
public interface AnonymousClassListener {

	/**
	 * Notifies the listener that the node is visited.
	 * 
	 * @param creation
	 *            the node that is visited.
	 * @param args
	 *            list of the parameters
	 * @param block
	 *            the block.
	 */
	default void onAnonymousClass(ClassInstanceCreation creation, List<SingleVariableDeclaration> args,
			Block block) {
		/* Consume event. */
	}

}
