/*
 * Sets up the UseParameterizedQuery rule in an instance initializer rather than a constructor. The
 * descriptor takes its name and description from the ReplaceDynamicQueryByPreparedStatementRule
 * message keys and has a twenty-minute effort and two tags. The minimum version 1.1 matches the
 * JAVA_1_1 tag.
 */
package eu.zaldevex.core;

import eu.zaldevex.i18n.Messages;
import eu.zaldevex.rules.api.AbstractRule;
import eu.zaldevex.rules.api.RuleDescriptor;
import eu.zaldevex.rules.api.RuleTag;

import java.time.Duration;
import java.util.Arrays;

/**
 * The feature class containing details on this particular rule
 * 
 *
 */
public class UseParameterizedQueryRule extends AbstractRule<UseParameterizedQueryMatcher> {

	/**
	 * Public key for the rule, reused below as its name.
	 */
	public static final String RULE_KEY = "UseParameterizedQuery"; //$NON-NLS-1$

	{
		// This block runs each time an instance is made, after the superclass constructor, so the
		// three inherited fields are set before new returns.
		this.ruleClass = UseParameterizedQueryMatcher.class;
		this.ruleName = RULE_KEY;
		this.descriptor = new RuleDescriptor(Messages.ReplaceDynamicQueryByPreparedStatementRule_name,
				Messages.ReplaceDynamicQueryByPreparedStatementRule_description, Duration.ofMinutes(20),
				Arrays.asList(RuleTag.JAVA_1_1, RuleTag.SECURITY));
	}

	@Override
	protected String getMinimumJavaVersion() {
		return "1.1"; //$NON-NLS-1$
	}

}
