/*
 * Resolves the expected argument of an assertThrows call, which is the last argument, and accepts
 * it only when it is a literal or a variable that only ever holds literals. Here a literal means a
 * null literal, a lambda or an expression method reference. For such a variable, the declared type
 * of its local declaration is stored and can be read through getType. A false result rejects the
 * call.
 */
package eu.zaldevex.core;

import java.util.List;
import java.util.Optional;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.IBinding;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.VariableDeclarationStatement;

import eu.zaldevex.rules.api.NodeUtils;
import eu.zaldevex.rules.api.NameUsageFinder;

class ExpectedTypeResolver {

	/**
	 * Stays null when the argument is itself a literal, because then there is no declaration to
	 * take a type from.
	 */
	private Type type;

	boolean resolveExpectedType(List<Expression> arguments) {
		// Only the last argument is examined; an empty list makes get(-1) throw
		// IndexOutOfBoundsException.
		Expression expected = arguments.get(arguments.size() - 1);
		if (isLiteral(expected)) {
			return true;
		}

		if (expected.getNodeType() != ASTNode.SIMPLE_NAME) {
			return false;
		}

		SimpleName simpleName = (SimpleName) expected;
		IBinding binding = simpleName.resolveBinding();
		// findDeclaringNode returns null when the binding is not declared in this compilation
		// unit.
		ASTNode declaringNode = NodeUtils.getSpecificAncestor(simpleName, CompilationUnit.class)
			.findDeclaringNode(binding);

		if (declaringNode == null) {
			return false;
		}

		// Method and lambda parameters are SingleVariableDeclaration nodes, so they are rejected
		// here.
		if (declaringNode.getNodeType() != ASTNode.VARIABLE_DECLARATION_FRAGMENT) {
			return false;
		}

		VariableDeclarationFragment fragment = (VariableDeclarationFragment) declaringNode;
		Expression initializer = fragment.getInitializer();
		// A declaration with no initializer is allowed; only a non-literal initializer is
		// rejected.
		if (initializer != null && !isLiteral(initializer)) {
			return false;
		}

		// Only local variable statements pass; fields, for-loop initializers and variable
		// declaration expressions are excluded.
		if (fragment.getLocationInParent() != VariableDeclarationStatement.FRAGMENTS_PROPERTY) {
			return false;
		}

		VariableDeclarationStatement declarationStatement = (VariableDeclarationStatement) fragment.getParent();
		// Example: Executable a = null, b = null; is rejected because its single Type node is
		// shared by both variables.
		if (declarationStatement.fragments().size() != 1) {
			return false;
		}

		// Uses are searched within the node that contains the declaration statement.
		if (!onlyAssignedLiterals(fragment, simpleName, declarationStatement.getParent())) {
			return false;
		}

		this.type = declarationStatement.getType();
		return true;

	}

	/**
	 * Accepts a null literal, a lambda expression or an expression method
	 * reference.
	 */
	private boolean isLiteral(Expression expr) {
		return expr.getNodeType() == ASTNode.NULL_LITERAL || expr.getNodeType() == ASTNode.LAMBDA_EXPRESSION
				|| expr.getNodeType() == ASTNode.EXPRESSION_METHOD_REFERENCE;
	}

	/**
	 * Example: Executable e = null; e = () -> {}; assertThrows(X.class, e); finds the declared
	 * name, the assignment target and the argument, and the check passes. Any further use, such as
	 * run(e), makes it fail.
	 */
	private boolean onlyAssignedLiterals(VariableDeclarationFragment fragment, SimpleName simpleName,
			ASTNode searchScope) {
		NameUsageFinder finder = new NameUsageFinder(simpleName);
		searchScope.accept(finder);
		List<SimpleName> usages = finder.getUsages();

		SimpleName fragmentName = fragment.getName();

		// The declared name and the argument must both appear among the uses, or the search scope
		// did not cover them.
		if (!usages.contains(fragmentName) || !usages.contains(simpleName)) {
			return false;
		}

		// Removes those two occurrences by identity; every other use must be a literal assignment.
		if (!usages.stream()
			.filter(name -> name != fragmentName)
			.filter(name -> name != simpleName)
			.allMatch(this::isLiteralAssignment)) {
			return false;
		}

		return true;
	}

	private boolean isLiteralAssignment(SimpleName name) {
		// Any use that is not the target of an assignment, such as a method argument, fails.
		if (name.getLocationInParent() != Assignment.LEFT_HAND_SIDE_PROPERTY) {
			return false;
		}

		Assignment assignment = (Assignment) name.getParent();
		return isLiteral(assignment.getRightHandSide());
	}

	Optional<Type> getType() {
		return Optional.ofNullable(this.type);
	}
}
