/*
 * Decides conservatively whether evaluating an expression can be assumed free of side effects. It
 * recurses over subexpressions and hands type and method decisions to SafeTypes. Each supported
 * kind passes only when all its operands pass too, so one unsafe argument or qualifier deep in a
 * call chain rejects the whole expression. Literals, names, this and super field accesses are
 * accepted outright as leaves. Any kind not handled here, such as assignments, operators, casts or
 * conditionals, yields false.
 */
package eu.zaldevex.core;

import java.util.List;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ArrayAccess;
import org.eclipse.jdt.core.dom.ArrayCreation;
import org.eclipse.jdt.core.dom.ArrayInitializer;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.FieldAccess;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.LambdaExpression;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.Statement;

import eu.zaldevex.rules.api.NodeUtils;

public class SideEffectFreeChecker {
	private SideEffectFreeChecker() {
		// Helper Class
	}
	
	/**
	 * For example, list.get(i + 1) is rejected because the infix argument falls through to false.
	 * list.get(i) is accepted when the resolved get is a safe method.
	 */
	static boolean isSideEffectFree(Expression expression) {
		int nodeType = expression.getNodeType();
		if (nodeType == ASTNode.CLASS_INSTANCE_CREATION) {
			return isSafeCreation((ClassInstanceCreation) expression);
		} else if (nodeType == ASTNode.METHOD_INVOCATION) {
			return isSafeInvocation((MethodInvocation) expression);
		} else if (nodeType == ASTNode.FIELD_ACCESS) {
			// Only the receiver expression is checked; the field read itself is treated as
			// harmless.
			FieldAccess fieldAccess = ((FieldAccess) expression);
			return isSideEffectFree(fieldAccess.getExpression());
		} else if (nodeType == ASTNode.ARRAY_CREATION) {
			return isSafeArrayCreation((ArrayCreation) expression);
		} else if (nodeType == ASTNode.ARRAY_INITIALIZER) {
			return isSafeArrayInitializer((ArrayInitializer) expression);
		} else if (nodeType == ASTNode.ARRAY_ACCESS) {
			return isSafeArrayAccess(((ArrayAccess) expression));
		} else if (nodeType == ASTNode.LAMBDA_EXPRESSION) {
			return isSafeLambda(((LambdaExpression) expression));
		} else if (nodeType == ASTNode.NULL_LITERAL
				|| nodeType == ASTNode.NUMBER_LITERAL
				|| nodeType == ASTNode.STRING_LITERAL
				|| nodeType == ASTNode.CHARACTER_LITERAL
				|| nodeType == ASTNode.BOOLEAN_LITERAL
				|| nodeType == ASTNode.TYPE_LITERAL
				|| nodeType == ASTNode.SIMPLE_NAME
				|| nodeType == ASTNode.QUALIFIED_NAME
				|| nodeType == ASTNode.THIS_EXPRESSION
				|| nodeType == ASTNode.SUPER_FIELD_ACCESS) {
			return true;
		}
		
		return false;
	}
	
	private static boolean isSafeCreation(ClassInstanceCreation creation) {
		// Qualified new is not supported
		if (creation.getExpression() != null) {
			return false;
		}

		// An unresolved type (null binding) is not rejected, so only the arguments decide. A
		// resolved type must be a safe value type: new StringBuilder(s) passes, while new
		// java.io.File(s) fails.
		ITypeBinding resolvedCreationType = creation.resolveTypeBinding();
		/*
		 * A resolved created type has to be a safe value type.
		 */
		if (resolvedCreationType != null && !SafeTypes.isSafeValueType(resolvedCreationType)) {
			return false;
		}

		return NodeUtils.convertToTypedList(creation.arguments(), Expression.class).stream()
				.allMatch(SideEffectFreeChecker::isSideEffectFree);
	}

	/**
	 * Unlike creations, an unresolved method binding is rejected. The qualifier, then the method,
	 * then every argument must pass. With a java.util map, map.get(key) is accepted, while
	 * map.put(key, v) fails in SafeTypes.isSafeMethod.
	 */
	private static boolean isSafeInvocation(MethodInvocation invocation) {
		Expression qualifier = invocation.getExpression();
		if (qualifier != null && !isSideEffectFree(qualifier)) {
			return false;
		}

		IMethodBinding resolvedMethodBinding = invocation.resolveMethodBinding();
		if (resolvedMethodBinding == null || !SafeTypes.isSafeMethod(resolvedMethodBinding)) {
			return false;
		}

		return NodeUtils.convertToTypedList(invocation.arguments(), Expression.class).stream()
				.allMatch(SideEffectFreeChecker::isSideEffectFree);
	}

	/**
	 * Both the dimension expressions and an optional initializer must pass, so new int[n] is
	 * accepted and new int[n++] is not.
	 */
	private static boolean isSafeArrayCreation(ArrayCreation arrayCreation) {
		if (!NodeUtils.convertToTypedList(arrayCreation.dimensions(), Expression.class).stream()
				.allMatch(SideEffectFreeChecker::isSideEffectFree)) {
			return false;
		}

		ArrayInitializer initializer = arrayCreation.getInitializer();
		if (initializer != null && !isSafeArrayInitializer(initializer)) {
			return false;
		}

		return true;
	}

	private static boolean isSafeArrayInitializer(ArrayInitializer arrayInitializer) {
		return NodeUtils.convertToTypedList(arrayInitializer.expressions(), Expression.class).stream()
				.allMatch(SideEffectFreeChecker::isSideEffectFree);
	}


	private static boolean isSafeArrayAccess(ArrayAccess arrayAccess) {
		Expression index = arrayAccess.getIndex();
		if (!isSideEffectFree(arrayAccess.getArray()) || !isSideEffectFree(index)) {
			return false;
		}

		return true;
	}

	/**
	 * An expression body is accepted without being inspected. A block body is accepted when it is
	 * empty or holds one statement of a listed kind, and that statement's content is never
	 * examined. So { list.add(x); } passes, while an if statement alone or a two-statement body
	 * fails.
	 */
	private static boolean isSafeLambda(LambdaExpression lambdaExpression) {
		ASTNode body = lambdaExpression.getBody();
		if (body.getNodeType() == ASTNode.BLOCK) {
			List<Statement> statements = NodeUtils.convertToTypedList(((Block) body).statements(), Statement.class);
			if (statements.isEmpty()) {
				return true;
			} else if (statements.size() > 1) {
				/*
				 * Currently only single-statement (not necessarily side effect
				 * free) lambda bodies are allowed.
				 */
				return false;
			}

			int statementType = statements.get(0)
				.getNodeType();
			/*
			 * Only a few kinds of single statements are accepted.
			 */
			if (statementType == ASTNode.EMPTY_STATEMENT
					|| statementType == ASTNode.RETURN_STATEMENT
					|| statementType == ASTNode.EXPRESSION_STATEMENT
					|| statementType == ASTNode.ASSERT_STATEMENT
					|| statementType == ASTNode.VARIABLE_DECLARATION_STATEMENT) {
				return true;
			}
			return false;
		}

		// expression
		return true;
	}
}
