package eu.zaldevex.core;

import java.util.Collections;
import java.util.List;

/**
 * The outcome of the reference search for one type.
 */
public class SearchOutcome {

	private final boolean used;
	private final boolean unknown;
	private final List<ReferenceInfo> references;

	/**
	 * An outcome without references.
	 */
	public SearchOutcome(boolean used, boolean unknown) {
		this(used, unknown, Collections.emptyList());
	}

	/**
	 * An outcome with the test units that reference the type.
	 */
	public SearchOutcome(boolean used, boolean unknown, List<ReferenceInfo> references) {
		this.used = used;
		this.unknown = unknown;
		this.references = references;
	}

	/**
	 * @return true when the type is used
	 */
	public boolean isUsed() {
		return used;
	}

	/**
	 * @return true when the search could not decide
	 */
	public boolean isUnknown() {
		return unknown;
	}

	/**
	 * @return the test units that reference the type
	 */
	public List<ReferenceInfo> getReferences() {
		return references;
	}
}
