/*
 * Gathers the non-final, non-volatile fields of a type and decides which of them are initialized
 * in exactly one place, so they could be declared final. Each constructor, initializer block and
 * lambda that directly initializes a field opens a scope in scopeAssignments, tracked by
 * currentBodyNode. Assignments are filed into the open scope, and when the scope closes they move
 * to the static-initializer, instance-initializer or per-constructor lists. Increments, decrements
 * and writes that follow an earlier definite assignment go to modifiedFragments, while assignments
 * that are not top-level statements of the scope body go to assignedOutsideStatements. Ordinary
 * method bodies are skipped unless reached inside a constructor, and getFinalCandidates reads all
 * these lists after traversal.
 */
package eu.zaldevex.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ExpressionStatement;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.Initializer;
import org.eclipse.jdt.core.dom.LambdaExpression;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.PostfixExpression;
import org.eclipse.jdt.core.dom.PrefixExpression;
import org.eclipse.jdt.core.dom.StructuralPropertyDescriptor;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;

import eu.zaldevex.rules.api.NodeUtils;

public class FinalFieldCandidateFinder extends VariableDeclarationResolver {
	/**
	 * Holds every non-final, non-volatile field declaration seen, in visit order; these are the
	 * declarations getFinalCandidates tests.
	 */
	private final List<FieldDeclaration> finalFieldDeclarations = new ArrayList<>();

	private List<VariableDeclarationFragment> initializedFragments = new ArrayList<>();

	private final List<VariableDeclarationFragment> instanceInitAssignedFragments = new ArrayList<>();

	private final List<VariableDeclarationFragment> staticInitAssignedFragments = new ArrayList<>();

	/**
	 * Maps each constructor's finishing order (0, 1, ...) to the fragments it assigned. There is
	 * one entry per constructor, even when that constructor assigns nothing.
	 */
	private final Map<Integer, List<VariableDeclarationFragment>> constructorAssignedFragments = new HashMap<>();

	private List<VariableDeclarationFragment> modifiedFragments = new ArrayList<>();

	private Map<ASTNode, List<VariableDeclarationFragment>> scopeAssignments = new HashMap<>();

	private List<VariableDeclarationFragment> assignedOutsideStatements = new ArrayList<>();

	private int constructorIndex = 0;

	private boolean insideConstructor = false;

	/**
	 * The node that assignments are currently filed under. It is null outside any scope, and then
	 * a recorded assignment lands in a throwaway list from getOrDefault.
	 */
	private ASTNode currentBodyNode;

	@Override
	public boolean visit(FieldDeclaration declaration) {
		int modifiers = declaration.getModifiers();
		// Fields already final or volatile are not candidates, but their children are still
		// visited.
		if (Modifier.isFinal(modifiers) || Modifier.isVolatile(modifiers)) {
			return true;
		}

		finalFieldDeclarations.add(declaration);
		List<VariableDeclarationFragment> list = NodeUtils.convertToTypedList(declaration.fragments(), VariableDeclarationFragment.class)
			.stream()
			.filter(fragment -> fragment.getInitializer() != null)
			.collect(Collectors.toList());
		// Only fragments with a declaration initializer count here; in int a = 1, b; only a is
		// added.
		initializedFragments.addAll(list);

		return true;
	}

	@Override
	public boolean visit(LambdaExpression lambda) {
		// Only a lambda that is itself the initializer of a field fragment opens a scope. Its
		// assignments are then treated like those of an initializer block.
		if (isFieldInitializerLambda(lambda)) {
			scopeAssignments.put(lambda, new ArrayList<>());
			currentBodyNode = lambda;
		}
		return true;
	}

	@Override
	public void endVisit(LambdaExpression expression) {
		if (isFieldInitializerLambda(expression)) {
			FieldDeclaration declaration = NodeUtils.getSpecificAncestor(expression, FieldDeclaration.class);
			List<VariableDeclarationFragment> orDefault = scopeAssignments.getOrDefault(expression, new ArrayList<>());
			// The enclosing field's static modifier decides whether the lambda's assignments count
			// as static or instance initialization.
			if (NodeUtils.hasModifier(declaration.modifiers(), Modifier::isStatic)) {
				staticInitAssignedFragments.addAll(orDefault);
			} else {
				instanceInitAssignedFragments.addAll(orDefault);
			}
			scopeAssignments.remove(expression);
			currentBodyNode = null;
		}
	}

	private boolean isFieldInitializerLambda(LambdaExpression expression) {
		StructuralPropertyDescriptor locationInParent = expression.getLocationInParent();
		if (locationInParent == VariableDeclarationFragment.INITIALIZER_PROPERTY) {
			StructuralPropertyDescriptor parentLocation = expression.getParent()
				.getLocationInParent();
			if (parentLocation == FieldDeclaration.FRAGMENTS_PROPERTY) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean visit(Initializer initializer) {
		scopeAssignments.put(initializer, new ArrayList<>());
		currentBodyNode = initializer;
		return true;
	}

	@Override
	public void endVisit(Initializer initializer) {
		List<VariableDeclarationFragment> orDefault = scopeAssignments.getOrDefault(initializer,
				new ArrayList<>());
		if (NodeUtils.hasModifier(initializer.modifiers(), Modifier::isStatic)) {
			staticInitAssignedFragments.addAll(orDefault);
		} else {
			instanceInitAssignedFragments.addAll(orDefault);
		}
		scopeAssignments.remove(initializer);
		currentBodyNode = null;
	}

	@Override
	public boolean visit(MethodDeclaration method) {
		if (!method.isConstructor()) {
			// At the top level, ordinary methods are skipped entirely. Inside a constructor they
			// are visited, for example a method of an anonymous class created there, and their
			// assignments are filed under that constructor.
			return insideConstructor;
		}

		currentBodyNode = method;
		scopeAssignments.put(method, new ArrayList<>());

		insideConstructor = true;

		return true;
	}

	@Override
	public void endVisit(MethodDeclaration declaration) {
		if (!declaration.isConstructor()) {
			return;
		}

		List<VariableDeclarationFragment> orDefault = scopeAssignments.getOrDefault(declaration, new ArrayList<>());
		// Constructors are told apart only by the order in which they were visited.
		constructorAssignedFragments.put(constructorIndex, orDefault);
		scopeAssignments.remove(declaration);
		currentBodyNode = null;

		insideConstructor = false;
		constructorIndex++;
	}

	@Override
	public boolean visit(PrefixExpression expression) {
		// Only increment and decrement modify their operand; minus or not only read it.
		PrefixExpression.Operator operator = expression.getOperator();
		if (operator == PrefixExpression.Operator.INCREMENT || operator == PrefixExpression.Operator.DECREMENT) {
			modifiedFragments.add(resolveVariableDeclaration(expression.getOperand()));
		}
		return true;
	}

	@Override
	public boolean visit(PostfixExpression expression) {
		VariableDeclarationFragment fragment = resolveVariableDeclaration(expression.getOperand());
		modifiedFragments.add(fragment);
		return true;
	}

	@Override
	public boolean visit(Assignment assignment) {

		Expression leftHandSide = assignment.getLeftHandSide();
		VariableDeclarationFragment fragment = resolveVariableDeclaration(leftHandSide);

		// Records the target when the assignment is not a statement directly in the scope body,
		// such as inside an if block or a loop. For a = b = 1, only b is recorded, because its
		// parent is the outer assignment.
		if (isNotDirectBodyStatement(leftHandSide.getParent())) {
			assignedOutsideStatements.add(fragment);
		}

		if (fragment != null) {
			// In a constructor every assignment counts as initialization. Elsewhere, only an
			// assignment seen before any definite assignment does, and later writes mark the field
			// modified; for example, int x = 0; { x = 5; } puts x in modifiedFragments.
			if (insideConstructor || !isDefinitelyAssigned(fragment)) {
				scopeAssignments.getOrDefault(currentBodyNode, new ArrayList<>())
					.add(fragment);
			} else {
				modifiedFragments.add(fragment);
			}
		}

		return true;
	}

	private boolean isNotDirectBodyStatement(ASTNode node) {
		// An assignment used as a value, for example in a condition or an argument, is not an
		// expression statement at all.
		if (node.getLocationInParent() != ExpressionStatement.EXPRESSION_PROPERTY) {
			return true;
		}
		ExpressionStatement stmt = (ExpressionStatement) node.getParent();
		// The statement's parent is a block, and that block's parent must be the scope node, so
		// only top-level statements of the body qualify. A statement under an if without braces
		// fails this test too.
		ASTNode parent = stmt.getParent()
			.getParent();
		if (parent != currentBodyNode) {
			return true;
		}
		return false;
	}

	public List<FieldDeclaration> getFinalCandidates() {
		List<FieldDeclaration> finalCandidates = new ArrayList<>();

		for (FieldDeclaration fieldDeclaration : this.finalFieldDeclarations) {
			boolean isStatic = NodeUtils.hasModifier(fieldDeclaration.modifiers(), Modifier::isStatic);
			boolean isFinalCandidate;
			if (isStatic) {
				isFinalCandidate = isStaticFinalCandidate(fieldDeclaration);
			} else {
				isFinalCandidate = isInstanceFinalCandidate(fieldDeclaration);
			}

			if (isFinalCandidate) {
				finalCandidates.add(fieldDeclaration);
			}
		}

		return finalCandidates;
	}

	private boolean isStaticFinalCandidate(FieldDeclaration fieldDeclaration) {
		List<VariableDeclarationFragment> fragments = NodeUtils
			.convertToTypedList(fieldDeclaration.fragments(), VariableDeclarationFragment.class);

		// a static field assigned in any constructor cannot become final
		boolean inConstructor = constructorAssignedFragments.values()
			.stream()
			.filter(Objects::nonNull)
			.flatMap(List::stream)
			.filter(Objects::nonNull)
			.anyMatch(fragments::contains);
		if (inConstructor) {

			return false;
		}

		// initialized either at the declaration or in a static initializer, and never modified elsewhere
		boolean lastCondition = fragments.stream()
			.allMatch(fragment -> {
				boolean inInitializer = initializedFragments.contains(fragment);
				boolean inStaticInit = staticInitAssignedFragments.contains(fragment);
				boolean isModified = modifiedFragments.contains(fragment);
				// The XOR rejects a field initialized both at its declaration and in a static
				// block, as well as one initialized nowhere.
				if ((inInitializer ^ inStaticInit) && !isModified) {
					return true;
				}
				return false;
			});

		return lastCondition;
	}

	private boolean isInstanceFinalCandidate(FieldDeclaration fieldDeclaration) {

		List<VariableDeclarationFragment> fragments = NodeUtils
			.convertToTypedList(fieldDeclaration.fragments(), VariableDeclarationFragment.class);

		// initialized exactly once: at the declaration, in an instance initializer or in every constructor
		boolean lastCondition = fragments.stream()
			.allMatch(fragment -> {
				boolean inInitializer = initializedFragments.contains(fragment);
				boolean inInstanceInit = instanceInitAssignedFragments.contains(fragment);
				// This is false when no constructor was seen, so a class without explicit
				// constructors must rely on the declaration or an initializer block.
				boolean inAllConstructors = !constructorAssignedFragments.isEmpty()
						&& constructorAssignedFragments.entrySet()
							.stream()
							.map(Map.Entry::getValue)
							.allMatch(list -> list.contains(fragment));
				boolean inAnyConstructor = constructorAssignedFragments.entrySet()
					.stream()
					.map(Map.Entry::getValue)
					.anyMatch(list -> list.contains(fragment));

				boolean isModified = modifiedFragments.contains(fragment);
				boolean isAssignedOutside = assignedOutsideStatements.contains(fragment);

				// The expression is true exactly when one of the three places initializes the
				// field. With two of them true, the XOR chain and the AND term are both false;
				// with all three true, the chain is true and the AND term flips it back to false.
				if ((inInitializer ^ inInstanceInit ^ inAllConstructors
						^ (inInitializer && inInstanceInit && inAllConstructors)) && !isModified
						&& (inAllConstructors || !inAnyConstructor) && !isAssignedOutside) {
					return true;
				}

				return false;
			});

		return lastCondition;
	}

	private boolean isDefinitelyAssigned(VariableDeclarationFragment fragment) {
		// Only scopes that have already closed count, so the answer depends on visit order.
		// Assignments in the scope still open are not yet in these lists.
		if (initializedFragments.contains(fragment) || staticInitAssignedFragments.contains(fragment)
				|| instanceInitAssignedFragments.contains(fragment)) {
			return true;
		}

		boolean assignedInAnyConstructor = constructorAssignedFragments.entrySet()
			.stream()
			.map(entry -> entry.getValue())
			.anyMatch(list -> list.contains(fragment));

		if (assignedInAnyConstructor) {
			return true;
		}

		return false;
	}
}
