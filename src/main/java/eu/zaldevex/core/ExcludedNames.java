package eu.zaldevex.core;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Full names whose presence in a unit means that its types may be used without a Java reference,
 * e.g. through reflection.
 */
public final class ExcludedNames {

	private static final Set<String> NAMES = new HashSet<>(Arrays.asList("java.lang.reflect", //$NON-NLS-1$
			"java.lang.reflect.Method", //$NON-NLS-1$
			"java.lang.reflect.Field", //$NON-NLS-1$
			"java.lang.reflect.Constructor", //$NON-NLS-1$
			"java.lang.invoke.MethodHandles", //$NON-NLS-1$
			"java.util.ServiceLoader")); //$NON-NLS-1$

	private ExcludedNames() {
		// Helper class
	}

	/**
	 * @return true when the full name is one of the excluded names
	 */
	public static boolean isExcluded(String fullyQualifiedName) {
		return NAMES.contains(fullyQualifiedName);
	}
}
