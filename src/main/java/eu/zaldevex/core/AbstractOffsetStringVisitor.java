/*
 * Rewrites a search on a String.substring(b) result into a search on the original string, so that
 * no substring is built. visit checks the outer call first, then the substring binding, then the
 * side effects of b, and only then builds the replacement through astRewrite. Each rewrite is
 * followed by onRewrite and the reportFix hook.
 */
package eu.zaldevex.core;

import java.util.Arrays;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.InfixExpression;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.PrefixExpression;

import eu.zaldevex.rules.api.AbstractASTRuleVisitor;
import eu.zaldevex.rules.api.AstNodeFactory;

/**
 * Drops a {@code substring(b)} before a search and uses the offset overload
 * instead, e.g. {@code s.substring(3).startsWith("x")} becomes
 * {@code s.startsWith("x", 3)}.
 */
public class AbstractOffsetStringVisitor extends AbstractASTRuleVisitor {

	private static final String STARTS_WITH = "startsWith"; //$NON-NLS-1$
	private static final String INDEX_OF = "indexOf"; //$NON-NLS-1$
	private static final String LAST_INDEX_OF = "lastIndexOf"; //$NON-NLS-1$

	@Override
	public boolean visit(MethodInvocation invocation) {
		String name = invocation.getName()
			.getIdentifier();
		if (!Arrays.asList(STARTS_WITH, INDEX_OF, LAST_INDEX_OF)
			.contains(name) || invocation.arguments()
				.size() != 1
				|| !(invocation.getExpression() instanceof MethodInvocation substring)) {
			return true;
		}
		IMethodBinding binding = substring.resolveMethodBinding();
		// The receiver must resolve to String's one-argument substring on an explicit string.
		// Anything else, including an unresolved binding, leaves the call unchanged.
		if (binding == null || !"substring".equals(binding.getName()) //$NON-NLS-1$
				|| !"java.lang.String".equals(binding.getDeclaringClass() //$NON-NLS-1$
					.getQualifiedName())
				|| substring.arguments()
					.size() != 1
				|| substring.getExpression() == null) {
			return true;
		}
		Expression begin = (Expression) substring.arguments()
			.get(0);
		// For indexOf and lastIndexOf, b is copied into the subtraction, and for indexOf also into
		// the offset, so it must have no side effects. startsWith only moves it.
		if (!STARTS_WITH.equals(name) && !SideEffectFreeChecker.isSideEffectFree(begin)) {
			return true;
		}
		AST ast = invocation.getAST();
		MethodInvocation search = AstNodeFactory.createMethodInvocation(ast,
				(Expression) astRewrite.createMoveTarget(substring.getExpression()), ast.newSimpleName(name),
				(Expression) astRewrite.createMoveTarget((Expression) invocation.arguments()
					.get(0)));
		Expression replacement = search;
		if (STARTS_WITH.equals(name)) {
			search.arguments()
				.add(astRewrite.createMoveTarget(begin));
		} else {
			// Example: "abcabc".substring(2).indexOf("c") is 0. The rewrite gives
			// Math.max("abcabc".indexOf("c", 2) - 2, -1) = max(2 - 2, -1) = 0. When nothing is
			// found, -1 - 2 = -3, and Math.max restores -1.
			if (INDEX_OF.equals(name)) {
				search.arguments()
					.add(astRewrite.createCopyTarget(begin));
			}
			PrefixExpression minusOne = AstNodeFactory.newPrefixExpression(ast, PrefixExpression.Operator.MINUS,
					ast.newNumberLiteral("1")); //$NON-NLS-1$
			// lastIndexOf gets no offset argument. Its result is shifted by b and clamped at -1 in
			// the same way.
			replacement = AstNodeFactory.createMethodInvocation(ast, ast.newSimpleName("Math"), //$NON-NLS-1$
					ast.newSimpleName("max"), //$NON-NLS-1$
					Arrays.asList(AstNodeFactory.createInfixExpression(ast, InfixExpression.Operator.MINUS, search,
							(Expression) astRewrite.createCopyTarget(begin)), minusOne));
		}
		astRewrite.replace(invocation, replacement, null);
		onRewrite();
		reportFix(invocation);
		return true;
	}

	/**
	 * Called for each replaced search invocation.
	 */
	public void reportFix(MethodInvocation invocation) {
		/* Consume event. */
	}
}
