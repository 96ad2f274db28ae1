/*
 * Declares the OptionalIfPresent rule. The constructor fills the inherited ruleClass, ruleName and
 * descriptor fields with the checker class, the id, the localized texts, a two-minute duration and
 * three tags.
 */
package eu.zaldevex.core;

import eu.zaldevex.i18n.Messages;
import eu.zaldevex.rules.api.AbstractRule;
import eu.zaldevex.rules.api.RuleDescriptor;
import eu.zaldevex.rules.api.RuleTag;

import java.time.Duration;
import java.util.Arrays;

import org.eclipse.jdt.core.JavaCore;

public class OptionalIfPresentRule extends AbstractRule<IsPresentIfRefactoring> {

	/**
	 * OptionalIfPresentResolver passes this same text to RuleDescriptorFactory.findByRuleId.
	 */
	public static final String RULE_ID = "OptionalIfPresent"; //$NON-NLS-1$

	public OptionalIfPresentRule() {
		ruleClass = IsPresentIfRefactoring.class;
		ruleName = RULE_ID;
		descriptor = new RuleDescriptor(
				Messages.OptionalIfPresentRule_name,
				Messages.OptionalIfPresentRule_description,
				Duration.ofMinutes(2),
				Arrays.asList(
						RuleTag.READABILITY,
						RuleTag.MODERNIZATION,
						RuleTag.PERFORMANCE));
	}


	@Override
	protected String getMinimumJavaVersion() {
		return JavaCore.VERSION_1_8;
	}

}
