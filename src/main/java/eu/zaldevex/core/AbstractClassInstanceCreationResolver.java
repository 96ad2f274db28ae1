/*
 * Replaces a String constructor call with its argument or with a fresh literal through astRewrite,
 * then calls onRewrite and the resolve hook with the removed creation. Anonymous subclasses,
 * creations of other types, and constructors taking non-String arguments are left untouched.
 */
package eu.zaldevex.core;

import java.util.List;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.CastExpression;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.ConditionalExpression;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.InfixExpression;
import org.eclipse.jdt.core.dom.InstanceofExpression;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.StringLiteral;

import eu.zaldevex.rules.api.AbstractASTRuleVisitor;
import eu.zaldevex.rules.api.AnnotationMatcher;
import eu.zaldevex.rules.api.AstNodeFactory;

/**
 * Removes needless String constructors: {@code new String("abc")} becomes
 * {@code "abc"}, {@code new String(s)} becomes {@code s} and
 * {@code new String()} becomes {@code ""}.
 */
public class AbstractClassInstanceCreationResolver extends AbstractASTRuleVisitor {

	private static final String STRING = "java.lang.String"; //$NON-NLS-1$

	@Override
	public boolean visit(ClassInstanceCreation creation) {
		List<?> arguments = creation.arguments();
		// Anonymous bodies and creations of other types are skipped before any argument is
		// inspected.
		if (creation.getAnonymousClassDeclaration() != null
				|| !AnnotationMatcher.isContentOfType(creation.resolveTypeBinding(), STRING)) {
			return true;
		}
		AST ast = creation.getAST();
		Expression argument;
		Expression replacement;
		// With no argument, one fresh literal serves as both the replacement and the argument
		// passed to resolve, so that node is not part of the original tree.
		if (arguments.isEmpty()) {
			StringLiteral empty = ast.newStringLiteral();
			argument = empty;
			replacement = empty;
		} else if (arguments.size() == 1
				&& AnnotationMatcher.isContentOfType(((Expression) arguments.get(0)).resolveTypeBinding(), STRING)) {
			argument = (Expression) arguments.get(0);
			replacement = (Expression) astRewrite.createMoveTarget(argument);
			ASTNode parent = creation.getParent();
			// Parentheses keep precedence where the creation is a receiver or an operand. For
			// example, new String(a + b).length() must become (a + b).length(), not a +
			// b.length().
			if ((creation.getLocationInParent() == MethodInvocation.EXPRESSION_PROPERTY
					|| parent instanceof InfixExpression || parent instanceof CastExpression
					|| parent instanceof ConditionalExpression || parent instanceof InstanceofExpression)
					&& !AbstractStringUtilsVisitor.isPrimary(argument)) {
				replacement = AstNodeFactory.createParenthesizedExpression(ast, replacement);
			}
		} else {
			return true;
		}
		// resolve is called after onRewrite and gets the original argument node even though the
		// rewrite moved it.
		astRewrite.replace(creation, replacement, null);
		onRewrite();
		resolve(creation, argument);
		return true;
	}

	/**
	 * Called for each removed creation with its argument, or the new {@code ""}
	 * literal.
	 */
	public void resolve(ClassInstanceCreation creation, Expression argument) {
		/* Consume event. */
	}
}
