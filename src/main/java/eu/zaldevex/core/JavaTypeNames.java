package eu.zaldevex.core;

/**
 * Holds constant references to Java primitive types, wrapper types, and utility
 * names.
 */
public final class JavaTypeNames {

	// Boxed & primitive numerical types
	public static final String BOXED_INTEGER = "Integer"; //$NON-NLS-1$
	/**
	 * These are simple, unqualified names, so a qualified name such as java.lang.Integer is not
	 * equal to any of them.
	 */
	public static final String PRIMITIVE_INT = "int"; //$NON-NLS-1$

	public static final String BOXED_LONG = "Long"; //$NON-NLS-1$
	public static final String PRIMITIVE_LONG = "long"; //$NON-NLS-1$

	public static final String BOXED_FLOAT = "Float"; //$NON-NLS-1$
	public static final String PRIMITIVE_FLOAT = "float"; //$NON-NLS-1$

	public static final String BOXED_DOUBLE = "Double"; //$NON-NLS-1$
	public static final String PRIMITIVE_DOUBLE = "double"; //$NON-NLS-1$

	public static final String BOXED_SHORT = "Short"; //$NON-NLS-1$
	public static final String PRIMITIVE_SHORT = "short"; //$NON-NLS-1$

	// Further boxed & primitive types
	public static final String BOXED_CHARACTER = "Character"; //$NON-NLS-1$
	public static final String PRIMITIVE_CHAR = "char"; //$NON-NLS-1$

	public static final String BOXED_BYTE = "Byte"; //$NON-NLS-1$
	public static final String PRIMITIVE_BYTE = "byte"; //$NON-NLS-1$

	public static final String BOXED_BOOLEAN = "Boolean"; //$NON-NLS-1$
	public static final String PRIMITIVE_BOOLEAN = "boolean"; //$NON-NLS-1$

	// Special cases & constants
	public static final String TRUE_LITERAL = "true"; //$NON-NLS-1$
	public static final String FALSE_LITERAL = "false"; //$NON-NLS-1$
	/**
	 * The unqualified name of java.lang.Object.
	 */
	public static final String OBJECT_NAME = "Object"; //$NON-NLS-1$

	// Utility types
	public static final String ITERATOR_NAME = "Iterator"; //$NON-NLS-1$

	// Methods
	public static final String METHOD_TO_STRING = "toString"; //$NON-NLS-1$
	/**
	 * Bare method names, without receiver, parentheses or parameters, matching a SimpleName's
	 * identifier.
	 */
	public static final String METHOD_VALUE_OF = "valueOf"; //$NON-NLS-1$
	public static final String METHOD_ITERATOR = "iterator"; //$NON-NLS-1$
	public static final String METHOD_NEXT = "next"; //$NON-NLS-1$
	public static final String METHOD_HAS_NEXT = "hasNext"; //$NON-NLS-1$

	private JavaTypeNames() {
		// Private constructor to disable instantiation
	}
}
