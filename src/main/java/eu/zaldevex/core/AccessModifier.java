package eu.zaldevex.core;

/**
 * The visibility of a declaration, as written in its modifiers.
 */
public enum AccessModifier {
	PRIVATE,
	PROTECTED,
	PACKAGE_PRIVATE,
	PUBLIC
}
