/*
 * Holds the string keys used in the field rename options map; the private constructor prevents
 * instances.
 */
package eu.zaldevex.core;

public final class RenameFieldOptions {
	
	private RenameFieldOptions() {
		// Do not instantiate
	}

	/**
	 * Keys passed through setOptions must equal these constants; any other key is stored but never
	 * read.
	 */
	public static final String PUBLIC_OPTION = "public"; //$NON-NLS-1$
	public static final String PRIVATE_OPTION = "private"; //$NON-NLS-1$
	public static final String PROTECTED_OPTION = "protected"; //$NON-NLS-1$
	public static final String PACKAGE_PROTECTED_OPTION = "package-protected"; //$NON-NLS-1$
	public static final String UPPERCASE_AFTER_DOLLAR_OPTION = "uppercase-after-dollar"; //$NON-NLS-1$
	public static final String UPPERCASE_AFTER_UNDERSCORE_OPTION = "uppercase-after-underscore"; //$NON-NLS-1$
	public static final String ADD_TODO_OPTION = "add-todo"; //$NON-NLS-1$

}
