/*
 * Sets up the UseIsEmptyOnCollections rule. The constructor fills the inherited visitor class
 * AbstractIsEmptyVisitor, the name and a descriptor with a two-minute effort and five tags, and
 * getMinimumJavaVersion returns 1.6, the same level as the JAVA_1_6 tag.
 */
package eu.zaldevex.core;

import eu.zaldevex.i18n.Messages;
import eu.zaldevex.rules.api.AbstractRule;
import eu.zaldevex.rules.api.RuleDescriptor;
import eu.zaldevex.rules.api.RuleTag;

import java.time.Duration;
import java.util.Arrays;

public class UseIsEmptyOnCollectionsRule extends AbstractRule<AbstractIsEmptyVisitor> {
	/**
	 * Public key for the rule, reused below as its name.
	 */
	public static final String RULE_KEY = "UseIsEmptyOnCollections"; //$NON-NLS-1$

	public UseIsEmptyOnCollectionsRule() {
		this.ruleClass = AbstractIsEmptyVisitor.class;
		this.ruleName = RULE_KEY;
		this.descriptor = new RuleDescriptor(Messages.UseIsEmptyOnCollectionsRule_name,
				Messages.UseIsEmptyOnCollectionsRule_description, Duration.ofMinutes(2),
				Arrays.asList(RuleTag.JAVA_1_6, RuleTag.OLD_LANGUAGE_CONSTRUCTS, RuleTag.CODING_CONVENTIONS,
						RuleTag.READABILITY, RuleTag.FREE));
	}

	@Override
	protected String getMinimumJavaVersion() {
		return "1.6"; //$NON-NLS-1$
	}
}
