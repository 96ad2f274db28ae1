/*
 * Adds the final modifier to qualifying fields and local variable statements through astRewrite.
 * For each type declaration, it runs FinalFieldCandidateFinder on the type, then
 * FieldMutationCollector over the enclosing top-level node to find writes from elsewhere, and
 * keeps the private candidates none of whose fragments are written. Because a type is visited
 * before its fields, the candidate set is filled by the time visit(FieldDeclaration) checks it. A
 * local statement is made final when every variable it declares resolves as effectively final.
 * Each change is followed by onRewrite and a listener callback.
 */
package eu.zaldevex.core;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.TypeDeclarationStatement;
import org.eclipse.jdt.core.dom.VariableDeclaration;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.VariableDeclarationStatement;

import eu.zaldevex.rules.api.AbstractASTRuleVisitor;
import eu.zaldevex.rules.api.NodeUtils;

public class FinalModifierAdder extends AbstractASTRuleVisitor implements DeclarationListener {
	private Set<FieldDeclaration> finalCandidates = new HashSet<>();

	@Override
	public boolean visit(TypeDeclaration type) {
		ASTNode node = getTopLevelNode(type);

		/* Update the first set of final candidates */
		FinalFieldCandidateFinder candidateFinder = new FinalFieldCandidateFinder();
		type.accept(candidateFinder);

		/* Update list of fields which should not be final */
		FieldMutationCollector mutationCollector = new FieldMutationCollector(type);
		// Scanning the top-level node catches writes from enclosing, sibling or nested types,
		// which in Java can reach private fields.
		node.accept(mutationCollector);
		List<VariableDeclarationFragment> mutatedFragments = mutationCollector.getMutatedFragments();

		/*
		 * Find from the first set all the private candidates that aren't modified in the second set and make them final
		 */
		finalCandidates.addAll(candidateFinder.getFinalCandidates()
			.stream()
			.filter(field -> (NodeUtils.hasModifier(field.modifiers(), Modifier::isPrivate)))
			.filter(field -> NodeUtils
				.convertToTypedList(field.fragments(), VariableDeclarationFragment.class)
				.stream()
				.noneMatch(mutatedFragments::contains))
			.collect(Collectors.toSet()));

		return true;
	}

	private ASTNode getTopLevelNode(TypeDeclaration type) {
		ASTNode node;
		// A member type is widened up to the node whose parent is the compilation unit, that is,
		// the outermost type. A local type uses its enclosing block, and a top-level type uses
		// itself.
		if (type.isMemberTypeDeclaration()) {
			node = type.getParent();
			while (node.getParent() != null
					&& node.getParent()
						.getNodeType() != ASTNode.COMPILATION_UNIT) {
				node = node.getParent();
			}

		} else {
			if (type.isLocalTypeDeclaration()) {
				node = ((TypeDeclarationStatement) type.getParent()).getParent();
			} else {
				node = type;
			}
		}
		return node;
	}

	@Override
	public boolean visit(FieldDeclaration fieldDeclaration) {
		if (!finalCandidates.contains(fieldDeclaration)) {
			// Returning false also skips the field's initializer, so declarations inside a
			// non-candidate field's initializer are not visited.
			return false;
		}

		astRewrite.getListRewrite(fieldDeclaration, FieldDeclaration.MODIFIERS2_PROPERTY)
			.insertLast(createFinalModifier(), null);

		onRewrite();

		/* Event notifier */
		onFieldDeclaration(fieldDeclaration);
		return true;
	}

	@Override
	public boolean visit(VariableDeclarationStatement node) {
		if (!NodeUtils.convertToTypedList(node.fragments(), VariableDeclarationFragment.class)
			.stream()
			.map(VariableDeclaration::resolveBinding)
			.allMatch(IVariableBinding::isEffectivelyFinal)) {
			return true;
		}
		astRewrite
			.getListRewrite(node, VariableDeclarationStatement.MODIFIERS2_PROPERTY)
			.insertLast(createFinalModifier(), null);
		onRewrite();

		/* Event notifier */
		onVariableStatement(node);
		return true;
	}

	private Modifier createFinalModifier() {
		return astRewrite.getAST()
			.newModifier(Modifier.ModifierKeyword.FINAL_KEYWORD);
	}
}
