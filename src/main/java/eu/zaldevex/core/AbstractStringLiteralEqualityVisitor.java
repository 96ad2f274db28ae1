package eu.zaldevex.core;

import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.StringLiteral;

import eu.zaldevex.rules.api.AbstractASTRuleVisitor;
import eu.zaldevex.rules.api.AnnotationMatcher;

/**
 * Puts the string literal first in an equality check, e.g.
 * {@code s.equals("abc")} becomes {@code "abc".equals(s)}.
 */
public class AbstractStringLiteralEqualityVisitor extends AbstractASTRuleVisitor {

	@Override
	public boolean visit(StringLiteral literal) {
		if (literal.getLocationInParent() != MethodInvocation.ARGUMENTS_PROPERTY) {
			return true;
		}
		MethodInvocation invocation = (MethodInvocation) literal.getParent();
		String name = invocation.getName()
			.getIdentifier();
		Expression receiver = invocation.getExpression();
		if (!"equals".equals(name) || invocation.arguments() //$NON-NLS-1$
			.size() != 1 || receiver == null || receiver instanceof StringLiteral
				|| !AnnotationMatcher.isContentOfType(receiver.resolveTypeBinding(), "java.lang.String")) { //$NON-NLS-1$
			return true;
		}
		Expression newArgument = (Expression) astRewrite.createMoveTarget(receiver);
		Expression newReceiver = (Expression) astRewrite.createMoveTarget(literal);
		astRewrite.replace(receiver, newReceiver, null);
		astRewrite.replace(literal, newArgument, null);
		onRewrite();
		reportFix(literal, receiver);
		return true;
	}

	/**
	 * Called for each swapped equality check with the literal and the original
	 * receiver.
	 */
	public void reportFix(StringLiteral literal, Expression otherArgument) {
		/* Consume event. */
	}
}
