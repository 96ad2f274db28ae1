/*
 * Holds the outcome of searching references to one field. It records whether a reference that
 * keeps the field in use was found, whether the search engine gave no usable result, and the
 * references per unit that belong with the field. UnusedFieldSearcher treats the field as unused
 * only when both flags are false.
 */
package eu.zaldevex.core;

import java.util.List;
import java.util.Objects;

/**
 * Represents the result of a reference search in {@link UnusedFieldSearcher}.
 */
public class UnusedFieldReferenceSearchResult {

	private boolean activeReferenceFound;
	private boolean invalidSearchEngineResult;
	private List<FieldReference> unusedReferences;

	public UnusedFieldReferenceSearchResult(boolean activeReferenceFound, boolean invalidSearchEngineResult,
			List<FieldReference> unusedReferences) {
		this.activeReferenceFound = activeReferenceFound;
		this.invalidSearchEngineResult = invalidSearchEngineResult;
		this.unusedReferences = unusedReferences;
	}

	public boolean getInvalidSearchEngineResult() {
		return this.invalidSearchEngineResult;
	}

	public boolean getActiveReferenceFound() {
		return this.activeReferenceFound;
	}

	public List<FieldReference> getUnusedReferences() {
		return this.unusedReferences;
	}

	/**
	 * Hash and equality use all three fields, and the list is compared element by element, so
	 * order matters.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(activeReferenceFound, invalidSearchEngineResult, unusedReferences);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof UnusedFieldReferenceSearchResult))
			return false;
		UnusedFieldReferenceSearchResult other = (UnusedFieldReferenceSearchResult) obj;
		return activeReferenceFound == other.activeReferenceFound
				&& invalidSearchEngineResult == other.invalidSearchEngineResult
				&& Objects.equals(unusedReferences, other.unusedReferences);
	}

	@Override
	public String toString() {
		return String.format(
				"UnusedFieldReferenceSearchResult [activeReferenceFound=%s, invalidSearchEngineResult=%s, unusedReferences=%s]",
				activeReferenceFound, invalidSearchEngineResult, unusedReferences);
	}
}
