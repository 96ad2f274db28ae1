/*
 * Declares the OptionalMap rule. The constructor sets the inherited ruleClass, ruleName and
 * descriptor fields, and the descriptor holds the localized name and description, a two-minute
 * duration and four tags.
 */
package eu.zaldevex.core;

import eu.zaldevex.i18n.Messages;
import eu.zaldevex.rules.api.AbstractRule;
import eu.zaldevex.rules.api.RuleDescriptor;
import eu.zaldevex.rules.api.RuleTag;

import java.time.Duration;
import java.util.Arrays;

import org.eclipse.jdt.core.JavaCore;

public class OptionalMapRule extends AbstractRule<IfPresentToMapRule> {

	/**
	 * OptionalMapResolver looks up its descriptor by this same text.
	 */
	public static final String RULE_ID = "OptionalMap"; //$NON-NLS-1$

	public OptionalMapRule() {
		ruleClass = IfPresentToMapRule.class;
		ruleName = RULE_ID;
		descriptor = new RuleDescriptor(
				Messages.OptionalMapRule_name,
				Messages.OptionalMapRule_description,
				Duration.ofMinutes(2),
				Arrays.asList(
						RuleTag.READABILITY,
						RuleTag.SECURITY,
						RuleTag.PERFORMANCE,
						RuleTag.CODING_CONVENTIONS));
	}

	@Override
	protected String getMinimumJavaVersion() {
		return JavaCore.VERSION_1_8;
	}

}
