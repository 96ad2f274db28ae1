/*
 * Reports close statements of try resources accepted by the filter, under the RemoveRedundantClose
 * rule. visit takes each resource fragment of a try statement and asks the inherited findCloseCall
 * for its close statement. It runs the inherited try visit once, as soon as one accepted close
 * statement is found. removeCloseStatement filters each statement again, and resolve reports
 * through ResultFactory.
 */
package eu.zaldevex.core;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ExpressionStatement;
import org.eclipse.jdt.core.dom.TryStatement;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;

import eu.zaldevex.rules.api.Resolvable;
import eu.zaldevex.rules.api.RuleDescriptor;

public class RemoveRedundantCloseResolver extends AbstractResourceResolver implements Resolvable {

	public static final String RESOLVER_NAME = "RemoveRedundantCloseResolver"; //$NON-NLS-1$

	private Predicate<ASTNode> filter;
	private RuleDescriptor rule;

	public RemoveRedundantCloseResolver(Predicate<ASTNode> filter) {
		this.filter = filter;
		this.rule = RuleDescriptorFactory.findByRuleId("RemoveRedundantClose"); //$NON-NLS-1$
	}

	@Override
	public RuleDescriptor getRuleDescriptor() {
		return rule;
	}

	@Override
	public boolean visit(TryStatement node) {

		List<VariableDeclarationFragment> resourceFragments = getResourceFragments(node);
		for (VariableDeclarationFragment resourceFragment : resourceFragments) {
			Optional<ExpressionStatement> closeCall = findCloseCall(node, resourceFragment);
			// An absent close call and a rejected one both become null. With two resources where
			// only the second has an accepted close call, the trigger happens on the second
			// iteration.
			ExpressionStatement flaggedCloseCall = closeCall.filter(filter::test)
				.orElse(null);
			if (flaggedCloseCall != null) {
				super.visit(node);
				// Stops after the first match, so the inherited visit runs at most once per try
				// statement.
				break;
			}
		}
		return true;
	}

	@Override
	protected void removeCloseStatement(ExpressionStatement node) {
		// The scan in visit only decides whether the base visit runs. This check stops rejected
		// close statements in the same try statement from being handled.
		if (filter.test(node)) {
			super.removeCloseStatement(node);
		}
	}

	@Override
	public void resolve(ExpressionStatement node) {
		addMarkerEvent(ResultFactory.createResult(getCompilationUnit(), node, RESOLVER_NAME, rule));
	}

}
