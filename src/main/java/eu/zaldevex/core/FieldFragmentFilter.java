package eu.zaldevex.core;

import java.util.Map;

import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;

/**
 * Decides whether a field, or local variable, fragment may be looked at as unused.
 */
public final class FieldFragmentFilter {

	private FieldFragmentFilter() {
		// Helper class
	}

	/**
	 * A fragment with a binding qualifies when removing its initializer cannot drop a side
	 * effect, or when the settings allow that.
	 */
	public static boolean isCandidate(VariableDeclarationFragment fragment, Map<String, Boolean> settings) {
		if (fragment.resolveBinding() == null) {
			return false;
		}
		Expression initializer = fragment.getInitializer();
		return initializer == null || SideEffectFreeChecker.isSideEffectFree(initializer)
				|| settings.getOrDefault("remove-initializers-side-effects", false); //$NON-NLS-1$
	}
}
