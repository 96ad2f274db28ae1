/*
 * Sets up the UseOffsetBasedStringMethods rule. The constructor fills the inherited visitor class
 * AbstractOffsetStringVisitor, the name and a descriptor with a five-minute effort and four tags,
 * and getMinimumJavaVersion returns 1.1, the same level as the JAVA_1_1 tag.
 */
package eu.zaldevex.core;

import eu.zaldevex.i18n.Messages;
import eu.zaldevex.rules.api.AbstractRule;
import eu.zaldevex.rules.api.RuleDescriptor;
import eu.zaldevex.rules.api.RuleTag;

import java.time.Duration;
import java.util.Arrays;

public class UseOffsetBasedStringMethodsRule extends AbstractRule<AbstractOffsetStringVisitor> {

	/**
	 * Public key for the rule, reused below as its name.
	 */
	public static final String RULE_KEY = "UseOffsetBasedStringMethods"; //$NON-NLS-1$

	public UseOffsetBasedStringMethodsRule() {
		this.ruleClass = AbstractOffsetStringVisitor.class;
		this.ruleName = RULE_KEY;
		this.descriptor = new RuleDescriptor(Messages.UseOffsetBasedStringMethodsRule_name,
				Messages.UseOffsetBasedStringMethodsRule_description, Duration.ofMinutes(5),
				Arrays.asList(RuleTag.JAVA_1_1, RuleTag.STRING_MANIPULATION, RuleTag.PERFORMANCE, RuleTag.FREE));
	}

	@Override
	protected String getMinimumJavaVersion() {
		return "1.1"; //$NON-NLS-1$
	}
}
