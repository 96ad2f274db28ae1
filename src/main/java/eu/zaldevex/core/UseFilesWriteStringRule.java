/*
 * Sets up the UseFilesWriteString rule. The constructor fills the inherited name, the visitor
 * class AbstractTryStatementRule and a descriptor with a five-minute effort and four tags. The
 * minimum version is 11, which matches the JAVA_11 tag and has no leading "1.".
 */
package eu.zaldevex.core;

import eu.zaldevex.i18n.Messages;
import eu.zaldevex.rules.api.AbstractRule;
import eu.zaldevex.rules.api.RuleDescriptor;
import eu.zaldevex.rules.api.RuleTag;

import java.time.Duration;
import java.util.Arrays;

public class UseFilesWriteStringRule extends AbstractRule<AbstractTryStatementRule> {

	/**
	 * Public key for the rule, reused below as its name.
	 */
	public static final String RULE_KEY = "UseFilesWriteString"; //$NON-NLS-1$

	public UseFilesWriteStringRule() {
		this.ruleName = RULE_KEY;
		this.ruleClass = AbstractTryStatementRule.class;
		this.descriptor = new RuleDescriptor(Messages.UseFilesWriteStringRule_name,
				Messages.UseFilesWriteStringRule_description, Duration.ofMinutes(5),
				Arrays.asList(RuleTag.JAVA_11, RuleTag.PERFORMANCE, RuleTag.OLD_LANGUAGE_CONSTRUCTS,
						RuleTag.IO_OPERATIONS));
	}

	@Override
	protected String getMinimumJavaVersion() {
		return "11"; //$NON-NLS-1$
	}

}
