package eu.zaldevex.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.jdt.core.dom.ExpressionStatement;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.VariableDeclarationStatement;

import eu.zaldevex.rules.api.AbstractASTRuleVisitor;
import eu.zaldevex.rules.api.NodeUtils;

/**
 * Removes local variables that are never read, together with the statements that only assign
 * them.
 */
public class RemoveUnusedLocalVariablesRefactoring extends AbstractASTRuleVisitor {

	private final Map<String, Boolean> options;

	/**
	 * With "remove-initializers-side-effects" set, initializers and assigned values that may have
	 * side effects are removed as well.
	 */
	public RemoveUnusedLocalVariablesRefactoring(Map<String, Boolean> options) {
		this.options = options;
	}

	@Override
	public boolean visit(VariableDeclarationStatement statement) {
		List<VariableDeclarationFragment> fragments = NodeUtils.convertToTypedList(statement.fragments(),
				VariableDeclarationFragment.class);
		List<VariableDeclarationFragment> unusedFragments = new ArrayList<>();
		List<ExpressionStatement> writeStatements = new ArrayList<>();
		for (VariableDeclarationFragment fragment : fragments) {
			// A local is decided as an unused field is: its initializer, and the writes that are its
			// only references in the enclosing block, must be free of side effects.
			if (!FieldFragmentFilter.isCandidate(fragment, options)) {
				continue;
			}
			ReferenceCollector references = new ReferenceCollector(fragment, null, options);
			statement.getParent()
				.accept(references);
			if (!references.hasActiveReference() && !references.hasInvalidReference()) {
				unusedFragments.add(fragment);
				writeStatements.addAll(references.getReferenceStatements());
			}
		}
		if (unusedFragments.isEmpty()) {
			return true;
		}
		if (unusedFragments.size() == fragments.size()) {
			astRewrite.remove(statement, null);
		} else {
			unusedFragments.forEach(fragment -> astRewrite.remove(fragment, null));
		}
		writeStatements.forEach(write -> astRewrite.remove(write, null));
		onRewrite();
		return true;
	}
}
