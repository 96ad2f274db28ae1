/*
 * Sets up the UseTernaryOperator rule in an instance initializer. It sets the visitor class
 * AbstractTernaryVisitor, the name and a descriptor with a five-minute effort and the tags
 * JAVA_1_1 and READABILITY, and it takes its minimum version from a JDT constant.
 */
package eu.zaldevex.core;

import eu.zaldevex.i18n.Messages;
import eu.zaldevex.rules.api.AbstractRule;
import eu.zaldevex.rules.api.RuleDescriptor;
import eu.zaldevex.rules.api.RuleTag;

import java.time.Duration;
import java.util.Arrays;

import org.eclipse.jdt.core.JavaCore;

/**
 * UseTernaryOperator cleans code from unnecessary if/else statements, by using
 * the ternary operator when possible.
 * 
 *
 */
public class UseTernaryOperatorRule extends AbstractRule<AbstractTernaryVisitor> {

	/**
	 * Public key for the rule, reused below as its name.
	 */
	public static final String RULE_KEY = "UseTernaryOperator"; //$NON-NLS-1$

	{
		this.ruleClass = AbstractTernaryVisitor.class;
		this.ruleName = RULE_KEY;
		this.descriptor = new RuleDescriptor(Messages.UseTernaryOperatorRule_name,
				Messages.UseTernaryOperatorRule_description, Duration.ofMinutes(5),
				Arrays.asList(RuleTag.JAVA_1_1, RuleTag.READABILITY));
	}

	@Override
	protected String getMinimumJavaVersion() {
		// Uses the JDT constant for level 1.1, where the other rules return a string literal.
		return JavaCore.VERSION_1_1;
	}

}
