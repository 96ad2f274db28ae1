/*
 * Calls visitLambdaExpression for each lambda with a block body whose only statement is an
 * expression statement or a return with a value. It skips lambdas passed as an argument to a
 * method whose name is declared more than once in its declaring class. Nothing is rewritten here.
 */
package eu.zaldevex.core;

import java.util.Arrays;

import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.ExpressionStatement;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.LambdaExpression;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.ReturnStatement;
import org.eclipse.jdt.core.dom.Statement;

import eu.zaldevex.rules.api.AbstractASTRuleVisitor;
import eu.zaldevex.rules.api.NodeUtils;

/**
 * Finds lambdas whose block body holds a single expression statement or return of a value, which
 * could be an expression body.
 */
public abstract class AbstractLambdaResolver extends AbstractASTRuleVisitor implements LambdaExpressionVisitor {

	@Override
	public boolean visit(LambdaExpression node) {
		if (!(node.getBody() instanceof Block body)) {
			return true;
		}
		// When no single statement is found the Optional is empty and statement is null, which
		// fails both instanceof tests below.
		Statement statement = NodeUtils.findSingleBlockStatement(body, Statement.class)
			.orElse(null);
		boolean single = statement instanceof ExpressionStatement
				|| (statement instanceof ReturnStatement returnStatement && returnStatement.getExpression() != null);
		if (single && !isArgumentOfOverloadedMethod(node)) {
			visitLambdaExpression(node);
		}
		return true;
	}

	/**
	 * An expression body may match another overload, as submit(Runnable) against
	 * submit(Callable).
	 */
	private static boolean isArgumentOfOverloadedMethod(LambdaExpression node) {
		if (node.getLocationInParent() != MethodInvocation.ARGUMENTS_PROPERTY) {
			return false;
		}
		IMethodBinding method = ((MethodInvocation) node.getParent()).resolveMethodBinding();
		// An unresolved call is treated as overloaded, so the lambda is skipped whenever the
		// target cannot be checked.
		if (method == null) {
			return true;
		}
		ITypeBinding declaringClass = method.getDeclaringClass();
		// Counts, by name only, the methods declared in the call's declaring class; two submit
		// methods give a count of 2, so the lambda is skipped.
		return Arrays.stream(declaringClass.getDeclaredMethods())
			.filter(other -> other.getName()
				.equals(method.getName()))
			.count() > 1;
	}
}
