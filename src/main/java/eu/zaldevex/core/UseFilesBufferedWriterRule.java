/*
 * Sets up the UseFilesBufferedWriter rule. The constructor fills the inherited name, the visitor
 * class AbstractBufferedWriterRule and a descriptor with a five-minute effort and four tags, and
 * getMinimumJavaVersion returns 1.7, the same level as the JAVA_1_7 tag.
 */
package eu.zaldevex.core;

import eu.zaldevex.i18n.Messages;
import eu.zaldevex.rules.api.AbstractRule;
import eu.zaldevex.rules.api.RuleDescriptor;
import eu.zaldevex.rules.api.RuleTag;

import java.time.Duration;
import java.util.Arrays;

public class UseFilesBufferedWriterRule extends AbstractRule<AbstractBufferedWriterRule> {

	/**
	 * Public key for the rule, reused below as its name.
	 */
	public static final String RULE_KEY = "UseFilesBufferedWriter"; //$NON-NLS-1$

	public UseFilesBufferedWriterRule() {
		this.ruleName = RULE_KEY;
		this.ruleClass = AbstractBufferedWriterRule.class;
		this.descriptor = new RuleDescriptor(Messages.UseFilesBufferedWriterRule_name,
				Messages.UseFilesBufferedWriterRule_description, Duration.ofMinutes(5),
				Arrays.asList(RuleTag.JAVA_1_7, RuleTag.OLD_LANGUAGE_CONSTRUCTS, RuleTag.PERFORMANCE,
						RuleTag.IO_OPERATIONS));
	}

	@Override
	protected String getMinimumJavaVersion() {
		return "1.7"; //$NON-NLS-1$
	}

}
