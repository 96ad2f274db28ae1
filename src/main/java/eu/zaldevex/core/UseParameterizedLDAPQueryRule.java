/*
 * Sets up the UseParameterizedLDAPQuery rule with the matcher class, the name and a descriptor.
 * Its thirty-minute effort is the largest among these rules, its tags are JAVA_1_3 and SECURITY,
 * and its minimum version 1.3 matches that tag.
 */
package eu.zaldevex.core;

import eu.zaldevex.i18n.Messages;
import eu.zaldevex.rules.api.AbstractRule;
import eu.zaldevex.rules.api.RuleDescriptor;
import eu.zaldevex.rules.api.RuleTag;

import java.time.Duration;
import java.util.Arrays;

public class UseParameterizedLDAPQueryRule  extends AbstractRule<UseParameterizedLDAPQueryMatcher> {
	/**
	 * Public key for the rule, reused below as its name.
	 */
	public static final String RULE_KEY = "UseParameterizedLDAPQuery"; //$NON-NLS-1$

	public UseParameterizedLDAPQueryRule() {
		this.ruleClass = UseParameterizedLDAPQueryMatcher.class;
		this.ruleName = RULE_KEY;
		this.descriptor = new RuleDescriptor(Messages.UseParameterizedLDAPQueryRule_name,
				Messages.UseParameterizedLDAPQueryRule_description, Duration.ofMinutes(30),
				Arrays.asList(RuleTag.JAVA_1_3, RuleTag.SECURITY));
	}

	@Override
	protected String getMinimumJavaVersion() {
		return "1.3"; //$NON-NLS-1$
	}
}
