/*
 * Sets up the UseSecureRandom rule in an instance initializer. It sets the matcher class, the name
 * and a descriptor with a five-minute effort and the tags JAVA_1_2, SECURITY and FREE, and the
 * minimum version 1.2 matches the first tag.
 */
package eu.zaldevex.core;

import eu.zaldevex.i18n.Messages;
import eu.zaldevex.rules.api.AbstractRule;
import eu.zaldevex.rules.api.RuleDescriptor;
import eu.zaldevex.rules.api.RuleTag;

import java.time.Duration;
import java.util.Arrays;

public class UseSecureRandomRule extends AbstractRule<UseSecureRandomMatcher> {

	public static final String RULE_KEY = "UseSecureRandom"; //$NON-NLS-1$

	{
		// This block runs on every construction, after the superclass constructor.
		this.ruleClass = UseSecureRandomMatcher.class;
		this.ruleName = RULE_KEY;
		this.descriptor = new RuleDescriptor(Messages.UseSecureRandomRule_name,
				Messages.UseSecureRandomRule_description, Duration.ofMinutes(5),
				Arrays.asList(RuleTag.JAVA_1_2, RuleTag.SECURITY, RuleTag.FREE));
	}

	@Override
	protected String getMinimumJavaVersion() {
		return "1.2"; //$NON-NLS-1$
	}

}
