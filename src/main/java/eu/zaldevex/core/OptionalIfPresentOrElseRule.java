/*
 * Declares the OptionalIfPresentOrElse rule. The constructor sets the inherited ruleClass,
 * ruleName and descriptor fields, and the descriptor holds the localized name and description, a
 * two-minute duration and three tags.
 */
package eu.zaldevex.core;

import eu.zaldevex.i18n.Messages;
import eu.zaldevex.rules.api.AbstractRule;
import eu.zaldevex.rules.api.RuleDescriptor;
import eu.zaldevex.rules.api.RuleTag;

import java.time.Duration;
import java.util.Arrays;

import org.eclipse.jdt.core.JavaCore;

public class OptionalIfPresentOrElseRule extends AbstractRule<IsPresentToIfPresentOrElseRule> {

	public static final String RULE_ID = "OptionalIfPresentOrElse"; //$NON-NLS-1$

	public OptionalIfPresentOrElseRule() {
		ruleClass = IsPresentToIfPresentOrElseRule.class;
		ruleName = RULE_ID;
		descriptor = new RuleDescriptor(
				Messages.OptionalIfPresentOrElseRule_name,
				Messages.OptionalIfPresentOrElseRule_description,
				Duration.ofMinutes(2),
				Arrays.asList(
						RuleTag.CORRECTNESS,
						RuleTag.MODERNIZATION,
						RuleTag.PERFORMANCE));
	}

	@Override
	protected String getMinimumJavaVersion() {
		// Returns the Java 9 version constant, higher than the 1.8 returned by the other Optional
		// rules here.
		return JavaCore.VERSION_9;
	}

}
