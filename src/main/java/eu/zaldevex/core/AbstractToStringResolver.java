/*
 * Drops toString() calls whose receiver is already a String, collapsing chains such as
 * s.toString().toString() into s with a single replacement.
 */
package eu.zaldevex.core;

import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ExpressionStatement;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.StructuralPropertyDescriptor;

import eu.zaldevex.rules.api.AbstractASTRuleVisitor;
import eu.zaldevex.rules.api.AnnotationMatcher;

/**
 * Removes {@code toString()} called on a String, e.g.
 * {@code String t = s.toString();} becomes {@code String t = s;}.
 */
public class AbstractToStringResolver extends AbstractASTRuleVisitor {

	@Override
	public boolean visit(MethodInvocation invocation) {
		StructuralPropertyDescriptor location = invocation.getLocationInParent();
		// && binds tighter than ||. A call that is a whole statement is kept, because a bare s; is
		// not a valid statement. A call that is the receiver of another String toString() is left
		// to that outer call.
		if (!isToStringOnString(invocation) || location == ExpressionStatement.EXPRESSION_PROPERTY
				|| location == MethodInvocation.EXPRESSION_PROPERTY
						&& isToStringOnString((MethodInvocation) invocation.getParent())) {
			return true;
		}
		Expression receiver = invocation.getExpression();
		// Walks down the chain to the first receiver that is not itself a String toString() call.
		while (receiver instanceof MethodInvocation inner && isToStringOnString(inner)) {
			receiver = inner.getExpression();
		}
		astRewrite.replace(invocation, astRewrite.createMoveTarget(receiver), null);
		onRewrite();
		resolve(invocation);
		return true;
	}

	private static boolean isToStringOnString(MethodInvocation invocation) {
		Expression receiver = invocation.getExpression();
		return "toString".equals(invocation.getName() //$NON-NLS-1$
			.getIdentifier()) && invocation.arguments()
				.isEmpty()
				&& receiver != null
				&& AnnotationMatcher.isContentOfType(receiver.resolveTypeBinding(), "java.lang.String"); //$NON-NLS-1$
	}

	/**
	 * Called for each removed {@code toString()} invocation.
	 */
	public void resolve(MethodInvocation invocation) {
		/* Consume event. */
	}
}
