/*
 * Sets up the rule that removes unused local variables. The constructor fills the inherited rule
 * class, name and descriptor, which gives a two-minute effort and three tags. Each call to
 * createRefactoringTask builds a new RemoveUnusedLocalVariablesRefactoring with its own option map
 * and a context made from this rule.
 */
package eu.zaldevex.core;

import eu.zaldevex.i18n.Messages;
import eu.zaldevex.rules.api.AbstractASTRuleVisitor;
import eu.zaldevex.rules.api.AbstractRule;
import eu.zaldevex.rules.api.RuleDescriptor;
import eu.zaldevex.rules.api.RuleTag;
import eu.zaldevex.rules.api.RuleUtils;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * RemoveUnusedLocalVariablesRule cleans code by removing unused local
 * variables.
 * 
 */
public class RemoveUnusedLocalVariablesRule extends AbstractRule<RemoveUnusedLocalVariablesRefactoring> {

	public RemoveUnusedLocalVariablesRule() {
		this.ruleClass = RemoveUnusedLocalVariablesRefactoring.class;
		this.ruleName = "RemoveUnusedLocalVariables"; //$NON-NLS-1$
		this.descriptor = new RuleDescriptor(Messages.RemoveUnusedLocalVariablesRule_name,
				Messages.RemoveUnusedLocalVariablesRule_description, Duration.ofMinutes(2),
				Arrays.asList(RuleTag.JAVA_1_1, RuleTag.READABILITY, RuleTag.CODING_CONVENTIONS));
	}

	@Override
	protected String getMinimumJavaVersion() {
		return "1.1"; //$NON-NLS-1$
	}

	@Override
	protected AbstractASTRuleVisitor createRefactoringTask() {

		// A new map is built on every call, so no task shares its options with another task.
		Map<String, Boolean> options = new HashMap<>();
		// Only this one key is passed, and it is false; the refactoring gets no other option from
		// this rule.
		options.put("remove-initializers-side-effects", false); //$NON-NLS-1$

		AbstractASTRuleVisitor refactoring = new RemoveUnusedLocalVariablesRefactoring(options);
		refactoring.setContext(RuleUtils.createContext(this));
		return refactoring;
	}
}
