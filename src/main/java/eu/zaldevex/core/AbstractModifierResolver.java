/*
 * Each visited field, method and type declaration sends its modifier list to reorder. reorder
 * sorts the Modifier nodes by their keyword's place in ORDER and, when the order changed, replaces
 * each misplaced node with a new modifier carrying the keyword that belongs in that slot.
 */
package eu.zaldevex.core;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.Modifier.ModifierKeyword;
import org.eclipse.jdt.core.dom.TypeDeclaration;

import eu.zaldevex.rules.api.AbstractASTRuleVisitor;
import eu.zaldevex.rules.api.NodeUtils;

/**
 * Puts the modifier keywords of fields, methods and types into the order of
 * the Java Language Specification; annotations stay where they are.
 */
public abstract class AbstractModifierResolver extends AbstractASTRuleVisitor implements ModifierListVisitor {

	/**
	 * A keyword missing from this list gets index -1 and therefore sorts ahead of all the listed
	 * ones.
	 */
	private static final List<ModifierKeyword> ORDER = List.of(ModifierKeyword.PUBLIC_KEYWORD,
			ModifierKeyword.PROTECTED_KEYWORD, ModifierKeyword.PRIVATE_KEYWORD, ModifierKeyword.ABSTRACT_KEYWORD,
			ModifierKeyword.DEFAULT_KEYWORD, ModifierKeyword.STATIC_KEYWORD, ModifierKeyword.FINAL_KEYWORD,
			ModifierKeyword.SEALED_KEYWORD, ModifierKeyword.NON_SEALED_KEYWORD, ModifierKeyword.TRANSIENT_KEYWORD,
			ModifierKeyword.VOLATILE_KEYWORD, ModifierKeyword.SYNCHRONIZED_KEYWORD, ModifierKeyword.NATIVE_KEYWORD,
			ModifierKeyword.STRICTFP_KEYWORD);

	/**
	 * Reorders the field's modifiers.
	 */
	@Override
	public boolean visit(FieldDeclaration node) {
		reorder(node.getAST(), node.modifiers());
		return true;
	}

	/**
	 * Reorders the method's modifiers.
	 */
	@Override
	public boolean visit(MethodDeclaration node) {
		reorder(node.getAST(), node.modifiers());
		return true;
	}

	/**
	 * Reorders the type's modifiers.
	 */
	@Override
	public boolean visit(TypeDeclaration node) {
		reorder(node.getAST(), node.modifiers());
		return true;
	}

	private void reorder(AST ast, List<?> modifierNodes) {
		List<Modifier> modifiers = NodeUtils.convertToTypedList(modifierNodes, Modifier.class);
		List<Modifier> sorted = new ArrayList<>(modifiers);
		// List.sort is stable, so keywords with equal indexes keep their order. Example: static
		// public gives indexes 5 and 0, so the sorted list reads public static.
		sorted.sort(Comparator.comparingInt(modifier -> ORDER.indexOf(modifier.getKeyword())));
		// Both lists hold the same nodes, so an already ordered list compares equal, leaves the
		// source untouched and skips onRewrite.
		if (sorted.equals(modifiers)) {
			return;
		}
		for (int i = 0; i < modifiers.size(); i++) {
			// Compares by identity. Each slot whose node differs gets a fresh modifier with the
			// sorted keyword, so in static public both slots are replaced.
			if (modifiers.get(i) != sorted.get(i)) {
				astRewrite.replace(modifiers.get(i), ast.newModifier(sorted.get(i)
					.getKeyword()), null);
			}
		}
		onRewrite();
		// visitModifiers receives the original nodes in their original order.
		visitModifiers(modifiers);
	}
}
