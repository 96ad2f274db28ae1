/*
 * Collects the variable declarations written to by assignments and by prefix or postfix increments
 * and decrements anywhere under the visited node. Writes to the given type's own fields are left
 * out when they happen inside that type's own constructors or initializer blocks. Entering such a
 * constructor or initializer stores the type's field fragments in a scope map, and leaving it
 * removes them, so the exclusion lasts only while the traversal is inside. The result is read
 * through getMutatedFragments after the node has accepted the visitor.
 */
package eu.zaldevex.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.Initializer;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.PostfixExpression;
import org.eclipse.jdt.core.dom.PrefixExpression;
import org.eclipse.jdt.core.dom.PrefixExpression.Operator;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;

import eu.zaldevex.rules.api.NodeUtils;

public class FieldMutationCollector extends VariableDeclarationResolver {
	private final List<VariableDeclarationFragment> mutatedFragments = new ArrayList<>();

	/**
	 * Keyed by the constructor or initializer node being visited. Each value lists every field
	 * fragment of the type, and these are matched by identity when deciding whether to exclude a
	 * write.
	 */
	private Map<ASTNode, List<VariableDeclarationFragment>> initializerFragments = new HashMap<>();

	private final TypeDeclaration typeDeclaration;

	public FieldMutationCollector(TypeDeclaration typeDeclaration) {
		this.typeDeclaration = typeDeclaration;
	}

	@Override
	public boolean visit(Initializer initializer) {
		registerInitializerScope(initializer);
		return true;
	}

	@Override
	public void endVisit(Initializer initializer) {
		initializerFragments.remove(initializer);
	}

	@Override
	public boolean visit(MethodDeclaration declaration) {
		if (declaration.isConstructor()) {
			registerInitializerScope(declaration);
		}
		return true;
	}

	@Override
	public void endVisit(MethodDeclaration declaration) {
		// Dropping the scope on exit ends the exclusion, so a later write in an ordinary method
		// counts again. Ordinary methods never put an entry, so for them the removal does nothing.
		initializerFragments.remove(declaration);
	}

	@Override
	public boolean visit(Assignment assignment) {
		recordMutation(assignment.getLeftHandSide());
		return true;
	}

	@Override
	public boolean visit(PostfixExpression node) {
		recordMutation(node.getOperand());
		return true;
	}

	@Override
	public boolean visit(PrefixExpression node) {
		Operator operator = node.getOperator();
		if (Operator.INCREMENT.equals(operator) || Operator.DECREMENT.equals(operator)) {
			recordMutation(node.getOperand());
		}
		return true;
	}

	private void recordMutation(Expression expression) {
		VariableDeclarationFragment fragment = resolveVariableDeclaration(expression);
		// A fragment that does not resolve (null) is dropped, and the contains check keeps each
		// fragment in the list only once.
		if (fragment != null && !mutatedFragments.contains(fragment) && !isInitializerField(fragment)) {
			mutatedFragments.add(fragment);
		}
	}

	private boolean isInitializerField(VariableDeclarationFragment fragment) {
		return initializerFragments.values()
			.stream()
			.flatMap(List::stream)
			.anyMatch(initializerFragment -> initializerFragment == fragment);
	}

	public List<VariableDeclarationFragment> getMutatedFragments() {
		// Returns the collector's own list rather than a copy, so callers see any later additions.
		return mutatedFragments;
	}

	private void registerInitializerScope(ASTNode node) {
		// Only constructors and initializers declared directly in this type open a scope. Those of
		// nested or anonymous types do not, so their writes to this type's fields are still
		// recorded.
		if (node.getParent() == this.typeDeclaration) {
			List<VariableDeclarationFragment> fragments = Arrays.stream(this.typeDeclaration.getFields())
				.flatMap(fieldDeclaration -> NodeUtils
					.convertToTypedList(fieldDeclaration.fragments(), VariableDeclarationFragment.class)
					.stream())
				.collect(Collectors.toList());
			initializerFragments.put(node, fragments);
		}
	}

}
