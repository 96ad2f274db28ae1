/*
 * Sets up the UseStringJoin rule. The constructor fills the inherited visitor class
 * AbstractStringJoinVisitor, the name and a descriptor with a five-minute effort and two tags
 * passed as separate arguments, and the 1.8 minimum is given only by getMinimumJavaVersion.
 */
package eu.zaldevex.core;

import eu.zaldevex.i18n.Messages;
import eu.zaldevex.rules.api.AbstractRule;
import eu.zaldevex.rules.api.RuleDescriptor;
import eu.zaldevex.rules.api.RuleTag;

import java.time.Duration;

public class UseStringJoinRule extends AbstractRule<AbstractStringJoinVisitor> {

	/**
	 * Public key for the rule, reused below as its name.
	 */
	public static final String RULE_KEY = "UseStringJoin"; //$NON-NLS-1$
	
	public UseStringJoinRule() {
		this.ruleClass = AbstractStringJoinVisitor.class;
		this.ruleName = RULE_KEY; 
		this.descriptor = new RuleDescriptor(Messages.UseStringJoinRule_name,
				Messages.UseStringJoinRule_description, Duration.ofMinutes(5),
				RuleTag.STRING_MANIPULATION,
				RuleTag.PERFORMANCE);
	}

	@Override
	protected String getMinimumJavaVersion() {
		return "1.8"; //$NON-NLS-1$
	}

}
