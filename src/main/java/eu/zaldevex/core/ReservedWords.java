package eu.zaldevex.core;

import javax.lang.model.SourceVersion;

/**
 * The words that cannot be used as Java identifiers.
 */
public final class ReservedWords {

	private ReservedWords() {
		// Helper class
	}

	/**
	 * @return true for a Java keyword and for the literals true, false and null
	 */
	public static boolean isReserved(String word) {
		return SourceVersion.isKeyword(word);
	}
}
