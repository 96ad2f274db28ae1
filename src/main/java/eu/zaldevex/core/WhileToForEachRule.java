/*
 * Sets up the WhileToForEach rule. The constructor fills the inherited visitor class
 * IndexedWhileStreamRule, the name and a descriptor with a five-minute effort and three tags, and
 * the minimum version 1.5 matches the JAVA_1_5 tag.
 */
package eu.zaldevex.core;

import eu.zaldevex.i18n.Messages;
import eu.zaldevex.rules.api.AbstractRule;
import eu.zaldevex.rules.api.RuleDescriptor;
import eu.zaldevex.rules.api.RuleTag;

import java.time.Duration;
import java.util.Arrays;

public class WhileToForEachRule extends AbstractRule<IndexedWhileStreamRule> {

	/**
	 * Public key for the rule, reused below as its name.
	 */
	public static final String RULE_KEY = "WhileToForEach"; //$NON-NLS-1$

	public WhileToForEachRule() {
		this.ruleClass = IndexedWhileStreamRule.class;
		this.ruleName = RULE_KEY;
		this.descriptor = new RuleDescriptor(Messages.WhileToForEachRule_name,
				Messages.WhileToForEachRule_description, Duration.ofMinutes(5),
				Arrays.asList(RuleTag.JAVA_1_5, RuleTag.LOOP, RuleTag.OLD_LANGUAGE_CONSTRUCTS));
	}

	@Override
	protected String getMinimumJavaVersion() {
		return "1.5"; //$NON-NLS-1$
	}
}
