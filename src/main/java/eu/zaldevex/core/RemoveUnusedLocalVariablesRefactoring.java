package eu.zaldevex.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ExpressionStatement;
import org.eclipse.jdt.core.dom.IBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.VariableDeclarationStatement;

import eu.zaldevex.rules.api.AbstractASTRuleVisitor;
import eu.zaldevex.rules.api.NodeUtils;

/**
 * Removes local variables that are never read, together with the statements that only assign
 * them.
 */
public class RemoveUnusedLocalVariablesRefactoring extends AbstractASTRuleVisitor {

	private final boolean removeSideEffects;

	/**
	 * With "remove-initializers-side-effects" set, initializers and assigned values that may have
	 * side effects are removed as well.
	 */
	public RemoveUnusedLocalVariablesRefactoring(Map<String, Boolean> options) {
		this.removeSideEffects = options.getOrDefault("remove-initializers-side-effects", false); //$NON-NLS-1$
	}

	@Override
	public boolean visit(VariableDeclarationStatement statement) {
		List<VariableDeclarationFragment> fragments = NodeUtils.convertToTypedList(statement.fragments(),
				VariableDeclarationFragment.class);
		List<VariableDeclarationFragment> unusedFragments = new ArrayList<>();
		List<ExpressionStatement> writeStatements = new ArrayList<>();
		for (VariableDeclarationFragment fragment : fragments) {
			Expression initializer = fragment.getInitializer();
			if (fragment.resolveBinding() == null || initializer != null && !isRemovable(initializer)) {
				continue;
			}
			List<ExpressionStatement> writes = findWriteStatements(statement, fragment);
			if (writes != null) {
				unusedFragments.add(fragment);
				writeStatements.addAll(writes);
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

	/**
	 * The statements of the enclosing block that only assign the variable, or null when the
	 * variable is read or written otherwise.
	 */
	private List<ExpressionStatement> findWriteStatements(VariableDeclarationStatement statement,
			VariableDeclarationFragment fragment) {
		IVariableBinding binding = fragment.resolveBinding();
		String identifier = fragment.getName()
			.getIdentifier();
		List<ExpressionStatement> writes = new ArrayList<>();
		boolean[] used = { false };
		statement.getParent()
			.accept(new ASTVisitor() {
				@Override
				public boolean visit(SimpleName name) {
					if (name == fragment.getName() || !identifier.equals(name.getIdentifier())) {
						return true;
					}
					IBinding nameBinding = name.resolveBinding();
					if (nameBinding == null) {
						used[0] = true;
					} else if (nameBinding.isEqualTo(binding)) {
						ExpressionStatement write = findWriteStatement(name);
						if (write == null) {
							used[0] = true;
						} else {
							writes.add(write);
						}
					}
					return true;
				}
			});
		return used[0] ? null : writes;
	}

	private ExpressionStatement findWriteStatement(SimpleName name) {
		if (name.getLocationInParent() != Assignment.LEFT_HAND_SIDE_PROPERTY) {
			return null;
		}
		Assignment assignment = (Assignment) name.getParent();
		if (assignment.getOperator() != Assignment.Operator.ASSIGN
				|| assignment.getLocationInParent() != ExpressionStatement.EXPRESSION_PROPERTY
				|| !isRemovable(assignment.getRightHandSide())) {
			return null;
		}
		return (ExpressionStatement) assignment.getParent();
	}

	private boolean isRemovable(Expression expression) {
		return removeSideEffects || SideEffectFreeChecker.isSideEffectFree(expression);
	}
}
