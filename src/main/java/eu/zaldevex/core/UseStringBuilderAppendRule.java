/*
 * Sets up the UseStringBuilderAppend rule. The descriptor gets its two tags as separate arguments
 * rather than a list, and neither tag is a Java level, so the 1.5 minimum is given only by
 * getMinimumJavaVersion.
 */
package eu.zaldevex.core;

import eu.zaldevex.i18n.Messages;
import eu.zaldevex.rules.api.AbstractRule;
import eu.zaldevex.rules.api.RuleDescriptor;
import eu.zaldevex.rules.api.RuleTag;

import java.time.Duration;

public class UseStringBuilderAppendRule extends AbstractRule<UseStringBuilderAppendMatcher> {

	public UseStringBuilderAppendRule() {
		this.ruleClass = UseStringBuilderAppendMatcher.class;
		// The name is written as a literal here, because this class has no public key constant.
		this.ruleName = "UseStringBuilderAppend"; //$NON-NLS-1$
		this.descriptor = new RuleDescriptor(Messages.UseStringBuilderAppendRule_name,
				Messages.UseStringBuilderAppendRule_description, Duration.ofMinutes(2),
				RuleTag.STRING_MANIPULATION,
				RuleTag.PERFORMANCE);
	}

	@Override
	protected String getMinimumJavaVersion() {
		return "1.5"; //$NON-NLS-1$
	}
}
