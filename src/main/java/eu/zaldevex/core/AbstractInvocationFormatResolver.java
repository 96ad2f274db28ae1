/*
 * Rewrites a static String.format call in place into a call to formatted on its first argument,
 * then passes the same node to visitMethodInvocation. The call node itself is kept: its receiver,
 * name and argument list are edited through astRewrite, so the remaining arguments stay where they
 * are.
 */
package eu.zaldevex.core;

import java.util.List;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.MethodInvocation;

import eu.zaldevex.rules.api.AbstractASTRuleVisitor;
import eu.zaldevex.rules.api.AnnotationMatcher;
import eu.zaldevex.rules.api.AstNodeFactory;

/**
 * Replaces {@code String.format(fmt, args)} by {@code fmt.formatted(args)}
 * (Java 15), e.g. {@code String.format("%d items", n)} becomes
 * {@code "%d items".formatted(n)}.
 */
public class AbstractInvocationFormatResolver extends AbstractASTRuleVisitor implements MethodInvocationVisitor2 {

	private static final String STRING = "java.lang.String"; //$NON-NLS-1$

	@Override
	public boolean visit(MethodInvocation invocation) {
		IMethodBinding binding = invocation.resolveMethodBinding();
		List<?> arguments = invocation.arguments();
		// Requiring String as the first parameter type leaves out the format overload whose first
		// parameter is a Locale.
		if (binding == null || !"format".equals(binding.getName()) //$NON-NLS-1$
				|| !STRING.equals(binding.getDeclaringClass()
					.getQualifiedName())
				|| arguments.isEmpty()
				|| !AnnotationMatcher.isContentOfType(binding.getParameterTypes()[0], STRING)) {
			return true;
		}
		AST ast = invocation.getAST();
		Expression format = (Expression) arguments.get(0);
		Expression receiver = (Expression) astRewrite.createMoveTarget(format);
		// A format that is not primary, such as a + b, must become (a + b).formatted(n); without
		// the parentheses only b would receive the call.
		if (!AbstractStringUtilsVisitor.isPrimary(format)) {
			receiver = AstNodeFactory.createParenthesizedExpression(ast, receiver);
		}
		astRewrite.set(invocation, MethodInvocation.EXPRESSION_PROPERTY, receiver, null);
		astRewrite.set(invocation, MethodInvocation.NAME_PROPERTY, ast.newSimpleName("formatted"), null); //$NON-NLS-1$
		// Removing the moved format from the argument list leaves only the values to format, e.g.
		// n.
		astRewrite.getListRewrite(invocation, MethodInvocation.ARGUMENTS_PROPERTY)
			.remove(format, null);
		onRewrite();
		visitMethodInvocation(invocation);
		return true;
	}
}
