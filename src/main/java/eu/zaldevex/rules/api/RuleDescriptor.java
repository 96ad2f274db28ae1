package eu.zaldevex.rules.api;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Immutable description of a rule: name, description, remediation time and
 * tags.
 */
public class RuleDescriptor {

	private final String name;
	private final String description;
	private final Duration remediation;
	private final List<RuleTag> tags;

	/**
	 * Creates a descriptor.
	 */
	public RuleDescriptor(String name, String description, Duration remediation, List<RuleTag> tags) {
		this.name = name;
		this.description = description;
		this.remediation = remediation;
		this.tags = Collections.unmodifiableList(tags);
	}

	/**
	 * Creates a descriptor with the given tags.
	 */
	public RuleDescriptor(String name, String description, Duration remediation, RuleTag... tags) {
		this(name, description, remediation, Arrays.asList(tags));
	}

	/**
	 * @return the rule's short title
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the rule's description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @return the remediation time in whole minutes
	 */
	public int getWeight() {
		return (int) remediation.toMinutes();
	}
}
