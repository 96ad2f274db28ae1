/*
 * Declares the OptionalFilter rule by filling the inherited ruleClass, ruleName and descriptor
 * fields. The descriptor holds the localized name and description, a two-minute duration and five
 * tags.
 */
package eu.zaldevex.core;

import eu.zaldevex.i18n.Messages;
import eu.zaldevex.rules.api.AbstractRule;
import eu.zaldevex.rules.api.RuleDescriptor;
import eu.zaldevex.rules.api.RuleTag;

import java.time.Duration;
import java.util.Arrays;

import org.eclipse.jdt.core.JavaCore;

public class OptionalFilterRule extends AbstractRule<IfPresentLambdaRefactoring> {

	/**
	 * OptionalFilterResolver looks up its descriptor by this same text.
	 */
	public static final String RULE_ID = "OptionalFilter"; //$NON-NLS-1$

	public OptionalFilterRule() {
		ruleClass = IfPresentLambdaRefactoring.class;
		ruleName = RULE_ID;
		descriptor = new RuleDescriptor(
				Messages.OptionalFilterRule_name,
				Messages.OptionalFilterRule_description,
				Duration.ofMinutes(2),
				Arrays.asList(
						RuleTag.READABILITY,
						RuleTag.SECURITY,
						RuleTag.PERFORMANCE,
						RuleTag.CODING_CONVENTIONS,
						RuleTag.STYLE));
	}

	@Override
	protected String getMinimumJavaVersion() {
		return JavaCore.VERSION_1_8;
	}

}
