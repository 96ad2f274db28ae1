/*
 * Sets up the UseListSort rule. The constructor fills the inherited name, the visitor class
 * AbstractListSortVisitor and a descriptor with a two-minute effort and four tags, and the minimum
 * version 1.8 matches the JAVA_1_8 tag.
 */
package eu.zaldevex.core;

import eu.zaldevex.i18n.Messages;
import eu.zaldevex.rules.api.AbstractRule;
import eu.zaldevex.rules.api.RuleDescriptor;
import eu.zaldevex.rules.api.RuleTag;

import java.time.Duration;
import java.util.Arrays;

public class UseListSortRule extends AbstractRule<AbstractListSortVisitor> {

	/**
	 * Public key for the rule, reused below as its name.
	 */
	public static final String RULE_KEY = "UseListSort"; //$NON-NLS-1$

	public UseListSortRule() {
		this.ruleName = RULE_KEY;
		this.ruleClass = AbstractListSortVisitor.class;
		this.descriptor = new RuleDescriptor(Messages.UseListSortRule_name, Messages.UseListSortRule_description,
				Duration.ofMinutes(2), Arrays.asList(RuleTag.JAVA_1_8, RuleTag.OLD_LANGUAGE_CONSTRUCTS,
						RuleTag.CODING_CONVENTIONS, RuleTag.READABILITY));
	}

	@Override
	protected String getMinimumJavaVersion() {
		return "1.8"; //$NON-NLS-1$
	}
}
