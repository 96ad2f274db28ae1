package eu.zaldevex.core;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class DefaultRuleOptions {

	/**
	 * This is built once when the class loads. createDefaultOptions reads no other static field,
	 * so declaring it before the constants below does not matter.
	 */
	private static final Map<String, Boolean> defaultOptions = createDefaultOptions();

	public static final String PROJECT_TYPE = "Project"; //$NON-NLS-1$
	public static final String WORKSPACE_TYPE = "Workspace"; //$NON-NLS-1$
	/**
	 * This is an alias, so it holds the same string "Workspace" as WORKSPACE_TYPE.
	 */
	public static final String WORKSPACE_FALLBACK = WORKSPACE_TYPE;

	private DefaultRuleOptions() {
	}

	/**
	 * Returns an unmodifiable map of the boolean options and their default
	 * values.
	 * 
	 * @return map with the default options
	 */
	public static Map<String, Boolean> getDefaultOptions() {
		// The same shared unmodifiable instance is returned every time; callers must copy it
		// before changing anything.
		return defaultOptions;
	}

	private static Map<String, Boolean> createDefaultOptions() {
		Map<String, Boolean> map = new HashMap<>();
		// Only private and local elements default to true; wider visibility and both removal
		// options default to false.
		map.put("private-fields", true); //$NON-NLS-1$
		map.put("protected-fields", false); //$NON-NLS-1$
		map.put("package-private-fields", false); //$NON-NLS-1$
		map.put("public-fields", false); //$NON-NLS-1$
		map.put("private-methods", true); //$NON-NLS-1$
		map.put("protected-methods", false); //$NON-NLS-1$
		map.put("package-private-methods", false); //$NON-NLS-1$
		map.put("public-methods", false); //$NON-NLS-1$
		map.put("local-classes", true); //$NON-NLS-1$
		map.put("private-classes", true); //$NON-NLS-1$
		map.put("protected-classes", false); //$NON-NLS-1$
		map.put("package-private-classes", false); //$NON-NLS-1$
		map.put("public-classes", false); //$NON-NLS-1$
		map.put("remove-initializers-side-effects", false); //$NON-NLS-1$
		map.put("remove-test-code", false); //$NON-NLS-1$

		// Wrapped so that a put through the getter throws UnsupportedOperationException instead of
		// changing the defaults for everyone.
		return Collections.unmodifiableMap(map);
	}
}
