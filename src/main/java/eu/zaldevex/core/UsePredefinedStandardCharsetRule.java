/*
 * Sets up the UsePredefinedStandardCharset rule. The constructor fills the inherited visitor class
 * AbstractStandardCharsetVisitor, the name and a descriptor with a two-minute effort and the tags
 * JAVA_1_7 and PERFORMANCE, and the minimum version 1.7 matches the first tag.
 */
package eu.zaldevex.core;

import eu.zaldevex.i18n.Messages;
import eu.zaldevex.rules.api.AbstractRule;
import eu.zaldevex.rules.api.RuleDescriptor;
import eu.zaldevex.rules.api.RuleTag;

import java.time.Duration;
import java.util.Arrays;

public class UsePredefinedStandardCharsetRule extends AbstractRule<AbstractStandardCharsetVisitor> {

	/**
	 * Public key for the rule, reused below as its name.
	 */
	public static final String RULE_KEY = "UsePredefinedStandardCharset";  //$NON-NLS-1$

	public UsePredefinedStandardCharsetRule() {
		this.ruleClass = AbstractStandardCharsetVisitor.class;
		this.ruleName = RULE_KEY;
		this.descriptor = new RuleDescriptor(Messages.UsePredefinedStandardCharsetRule_name,
				Messages.UsePredefinedStandardCharsetRule_description, Duration.ofMinutes(2),
				Arrays.asList(RuleTag.JAVA_1_7, RuleTag.PERFORMANCE));
	}

	@Override
	protected String getMinimumJavaVersion() {
		return "1.7"; //$NON-NLS-1$
	}

}
