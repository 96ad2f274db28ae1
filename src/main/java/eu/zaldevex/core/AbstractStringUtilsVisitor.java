package eu.zaldevex.core;

import java.util.List;
import java.util.Map;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.MethodInvocation;

import eu.zaldevex.rules.api.AbstractASTRuleVisitor;
import eu.zaldevex.rules.api.AnnotationMatcher;
import eu.zaldevex.rules.api.AstNodeFactory;

/**
 * Replaces commons-lang {@code StringUtils.x(s, ..)} calls by the equivalent
 * {@code String} method on the first argument, e.g.
 * {@code StringUtils.isEmpty(s)} becomes {@code s.isEmpty()}.
 */
public class AbstractStringUtilsVisitor extends AbstractASTRuleVisitor {

	private static final List<String> STRING_UTILS = List.of("org.apache.commons.lang3.StringUtils", //$NON-NLS-1$
			"org.apache.commons.lang.StringUtils"); //$NON-NLS-1$

	private static final List<String> SAME_NAMES = List.of("isEmpty", "trim", "equals", "equalsIgnoreCase", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			"startsWith", "endsWith", "contains", "indexOf", "lastIndexOf", "substring", "replace", "length"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$

	private static final Map<String, String> RENAMED = Map.of("lowerCase", "toLowerCase", //$NON-NLS-1$ //$NON-NLS-2$
			"upperCase", "toUpperCase"); //$NON-NLS-1$ //$NON-NLS-2$

	@Override
	public boolean visit(MethodInvocation invocation) {
		IMethodBinding binding = invocation.resolveMethodBinding();
		List<?> arguments = invocation.arguments();
		if (binding == null || !AnnotationMatcher.isContentOfTypes(binding.getDeclaringClass(), STRING_UTILS)
				|| arguments.isEmpty()) {
			return true;
		}
		String name = binding.getName();
		String newName = SAME_NAMES.contains(name) ? name : RENAMED.get(name);
		Expression first = (Expression) arguments.get(0);
		ITypeBinding string = first.resolveTypeBinding();
		if (newName == null || !AnnotationMatcher.isContentOfType(string, "java.lang.String") //$NON-NLS-1$
				|| !hasStringMethod(string, newName, arguments.subList(1, arguments.size()))) {
			return true;
		}
		AST ast = invocation.getAST();
		Expression receiver = (Expression) astRewrite.createMoveTarget(first);
		if (!isPrimary(first)) {
			receiver = AstNodeFactory.createParenthesizedExpression(ast, receiver);
		}
		astRewrite.set(invocation, MethodInvocation.EXPRESSION_PROPERTY, receiver, null);
		astRewrite.set(invocation, MethodInvocation.NAME_PROPERTY, ast.newSimpleName(newName), null);
		astRewrite.getListRewrite(invocation, MethodInvocation.ARGUMENTS_PROPERTY)
			.remove(first, null);
		onRewrite();
		reportFix(invocation);
		return true;
	}

	/**
	 * @return true when {@code String} has a method of that name taking the
	 *         given arguments; {@code equals} only with a String argument
	 */
	private static boolean hasStringMethod(ITypeBinding string, String name, List<?> arguments) {
		for (IMethodBinding method : string.getDeclaredMethods()) {
			ITypeBinding[] parameters = method.getParameterTypes();
			boolean matches = name.equals(method.getName()) && parameters.length == arguments.size();
			for (int k = 0; matches && k < parameters.length; k++) {
				ITypeBinding type = ((Expression) arguments.get(k)).resolveTypeBinding();
				matches = type != null && type.isAssignmentCompatible("equals".equals(name) ? string : parameters[k]); //$NON-NLS-1$
			}
			if (matches) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return true when the expression needs no parentheses as a receiver
	 */
	static boolean isPrimary(Expression expression) {
		switch (expression.getNodeType()) {
		case ASTNode.SIMPLE_NAME:
		case ASTNode.QUALIFIED_NAME:
		case ASTNode.METHOD_INVOCATION:
		case ASTNode.FIELD_ACCESS:
		case ASTNode.STRING_LITERAL:
		case ASTNode.PARENTHESIZED_EXPRESSION:
		case ASTNode.ARRAY_ACCESS:
		case ASTNode.THIS_EXPRESSION:
		case ASTNode.SUPER_METHOD_INVOCATION:
		case ASTNode.CLASS_INSTANCE_CREATION:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Called for each replaced {@code StringUtils} invocation.
	 */
	public void reportFix(MethodInvocation invocation) {
		/* Consume event. */
	}
}
