/*
 * Clears and refills two lookups for each compilation unit it visits, then removes the
 * declarations and write statements they name. The unit visit must come first: it picks the given
 * fields whose declaration path is this unit's path and gathers, for those and for fields
 * referenced from this unit, the statements that only write them. The field declaration and
 * expression statement visits then only consult these lookups.
 */
package eu.zaldevex.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IPath;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.ExpressionStatement;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;

import eu.zaldevex.rules.api.AbstractASTRuleVisitor;
import eu.zaldevex.rules.api.NodeUtils;

/**
 * Removes the given unused fields declared in the visited unit, and the statements of the unit
 * that only write one of the fields. Each removal goes into the field's edit group of the unit.
 */
public class RemoveUnusedFieldsRefactoring extends AbstractASTRuleVisitor {

	private final List<UnusedFieldWrapper> unusedFields;
	private ICompilationUnit unit;
	private final List<UnusedFieldWrapper> declaredFields = new ArrayList<>();
	/**
	 * Maps each write statement to its field, so the removal lands in that field's edit group.
	 */
	private final Map<ExpressionStatement, UnusedFieldWrapper> writeStatements = new HashMap<>();

	/**
	 * A refactoring of the given list, which it shares with the caller.
	 */
	public RemoveUnusedFieldsRefactoring(List<UnusedFieldWrapper> unusedFields) {
		this.unusedFields = unusedFields;
	}

	@Override
	public boolean visit(CompilationUnit compilationUnit) {
		unit = (ICompilationUnit) compilationUnit.getJavaElement();
		IPath path = unit.getPath();
		declaredFields.clear();
		writeStatements.clear();
		for (UnusedFieldWrapper field : unusedFields) {
			// A field declared in another unit adds only the write statements of its references
			// whose unit path is this one.
			if (field.getDeclarationPath()
				.equals(path)) {
				declaredFields.add(field);
				field.getReferenceStatements()
					.forEach(statement -> writeStatements.put(statement, field));
			} else {
				field.getReferences()
					.stream()
					.filter(reference -> reference.getICompilationUnit()
						.getPath()
						.equals(path))
					.forEach(reference -> reference.getReferenceStatements()
						.forEach(statement -> writeStatements.put(statement, field)));
			}
		}
		return super.visit(compilationUnit);
	}

	@Override
	public boolean visit(FieldDeclaration fieldDeclaration) {
		List<VariableDeclarationFragment> fragments = NodeUtils.convertToTypedList(fieldDeclaration.fragments(),
				VariableDeclarationFragment.class);
		Map<VariableDeclarationFragment, UnusedFieldWrapper> removed = new HashMap<>();
		for (VariableDeclarationFragment fragment : fragments) {
			IVariableBinding binding = fragment.resolveBinding();
			declaredFields.stream()
				.filter(field -> binding != null && binding.isEqualTo(field.getFragment()
					.resolveBinding()))
				.findFirst()
				.ifPresent(field -> removed.put(fragment, field));
		}
		if (removed.isEmpty()) {
			return true;
		}
		// Removes the whole declaration when every fragment goes, grouped under the first
		// fragment's field. For example, in "int a, b;" with both unused the declaration goes;
		// with only b unused, only fragment b goes.
		if (removed.size() == fragments.size()) {
			astRewrite.remove(fieldDeclaration, removed.get(fragments.get(0))
				.getTextEditGroup(unit));
		} else {
			removed.forEach((fragment, field) -> astRewrite.remove(fragment, field.getTextEditGroup(unit)));
		}
		onRewrite();
		return false;
	}

	@Override
	public boolean visit(ExpressionStatement statement) {
		for (Map.Entry<ExpressionStatement, UnusedFieldWrapper> entry : writeStatements.entrySet()) {
			ExpressionStatement writeStatement = entry.getKey();
			// Matches by start position and length, not by node identity, so a recorded statement
			// is found if it covers the same source range.
			if (writeStatement.getStartPosition() == statement.getStartPosition()
					&& writeStatement.getLength() == statement.getLength()) {
				astRewrite.remove(statement, entry.getValue()
					.getTextEditGroup(unit));
				onRewrite();
				// Returning false skips the children of the removed statement.
				return false;
			}
		}
		return true;
	}
}
