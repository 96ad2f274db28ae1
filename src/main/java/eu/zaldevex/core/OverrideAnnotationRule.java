/*
 * Declares the OverrideAnnotation rule with AddOverrideAnnotation as its checker class. The
 * descriptor holds the localized name and description, a five-minute duration and four tags.
 */
package eu.zaldevex.core;

import eu.zaldevex.i18n.Messages;
import eu.zaldevex.rules.api.AbstractRule;
import eu.zaldevex.rules.api.RuleDescriptor;
import eu.zaldevex.rules.api.RuleTag;

import java.time.Duration;
import java.util.Arrays;

import org.eclipse.jdt.core.JavaCore;

public class OverrideAnnotationRule extends AbstractRule<AddOverrideAnnotation> {

	public static final String RULE_ID = "OverrideAnnotation"; //$NON-NLS-1$

	public OverrideAnnotationRule() {
		ruleClass = AddOverrideAnnotation.class;
		ruleName = RULE_ID;
		descriptor = new RuleDescriptor(
				Messages.OverrideAnnotationRule_name,
				Messages.OverrideAnnotationRule_description,
				Duration.ofMinutes(5),
				Arrays.asList(
						RuleTag.ERROR_PRONE,
						RuleTag.CODING_CONVENTIONS,
						RuleTag.SECURITY,
						RuleTag.STYLE));
	}

	@Override
	protected String getMinimumJavaVersion() {
		// This is the lowest version constant among the rules shown here, compared with 1.8 and 9
		// elsewhere.
		return JavaCore.VERSION_1_6;
	}

}
