/*
 * Finds a local variable that a return or throw statement uses directly, and checks whether it can
 * be inlined there. The variable's declaration must be the nearest preceding variable declaration
 * statement. Instances are created only through fromReturn or fromThrow. Each one holds the
 * matched declaration, the return or throw statement, and the name to be replaced.
 */
package eu.zaldevex.core;

import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;

import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.IAnnotationBinding;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.MethodReference;
import org.eclipse.jdt.core.dom.ReturnStatement;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.Statement;
import org.eclipse.jdt.core.dom.ThrowStatement;
import org.eclipse.jdt.core.dom.VariableDeclaration;
import org.eclipse.jdt.core.dom.VariableDeclarationStatement;

import eu.zaldevex.rules.api.NodeUtils;

class InlineCandidate {

	static Optional<InlineCandidate> fromThrow(ThrowStatement node) {

		Expression expression = node.getExpression();
		return create(node, expression);
	}

	static Optional<InlineCandidate> fromReturn(ReturnStatement node) {

		// A bare return; has no expression and cannot be a candidate.
		Expression expression = node.getExpression();
		if (expression == null) {
			return Optional.empty();
		}

		return create(node, expression);
	}

	/**
	 * Only a plain name qualifies: return x; is accepted, return x.y; or return f(x); is not. The
	 * declaration must come from the nearest preceding VariableDeclarationStatement sibling. If
	 * that statement does not declare the name, the result is empty, even when an earlier
	 * statement does.
	 */
	private static Optional<InlineCandidate> create(Statement parentStatement, Expression expression) {
		if (expression.getNodeType() != Expression.SIMPLE_NAME) {
			return Optional.empty();
		}

		SimpleName name = (SimpleName) expression;

		String variableName = name.getIdentifier();
		VariableDeclarationStatement prev = NodeUtils
			.findPreviousSiblingStatement(parentStatement, VariableDeclarationStatement.class)
			.orElse(null);
		if (prev == null) {
			return Optional.empty();
		}

		return LocalVariableDeclaration.findDeclaration(prev, variableName)
			.filter(l -> isInlineable(l, parentStatement))
			.map(l -> new InlineCandidate(l, parentStatement, name));
	}

	private static boolean isInlineable(LocalVariableDeclaration declaration, Statement parentStatement) {
		Expression expression = declaration.getInitializer();
		// Inlining E e = null; throw e; would produce throw null;, so this case is excluded.
		if (parentStatement.getNodeType() == Statement.THROW_STATEMENT
				&& expression.getNodeType() == Expression.NULL_LITERAL) {
			return false;
		}

		// A lambda or method reference needs a target type once it leaves the declaration. So
		// these initializers are inlined only when the enclosing method's return type carries the
		// FunctionalInterface annotation.
		if (expression.getNodeType() != Expression.LAMBDA_EXPRESSION && !(expression instanceof MethodReference)) {
			return true;
		}
		ITypeBinding returnType = Optional.of(declaration)
			.map(LocalVariableDeclaration::getFragment)
			.map(VariableDeclaration::resolveBinding)
			.map(IVariableBinding::getDeclaringMethod)
			.map(IMethodBinding::getReturnType)
			.orElse(null);
		if (returnType == null) {
			return false;
		}

		return returnsFunctionalInterface(returnType);
	}

	private static boolean returnsFunctionalInterface(ITypeBinding returnType) {
		// Compares the qualified name of each annotation on the return type with
		// java.lang.FunctionalInterface; annotations whose type does not resolve are skipped.
		IAnnotationBinding[] returnTypeAnnotations = returnType.getAnnotations();
		if (returnTypeAnnotations == null) {
			return false;
		}
		return Arrays.stream(returnTypeAnnotations)
			.map(IAnnotationBinding::getAnnotationType)
			.filter(Objects::nonNull)
			.map(ITypeBinding::getQualifiedName)
			.anyMatch(s -> FunctionalInterface.class.getName()
				.equals(s));
	}

	/**
	 * The matched declaration, whose initializer replaces the name.
	 */
	private final LocalVariableDeclaration variable;
	/**
	 * The return or throw statement that uses the variable.
	 */
	private final Statement statement;
	/**
	 * The occurrence of the variable inside the statement, which becomes the replacement target.
	 */
	private final SimpleName name;

	private InlineCandidate(LocalVariableDeclaration decl, Statement statement, SimpleName name) {
		this.variable = decl;
		this.statement = statement;
		this.name = name;
	}

	LocalVariableDeclaration getVariable() {
		return variable;
	}

	Statement getStatement() {
		return statement;
	}

	SimpleName getName() {
		return name;
	}
}
