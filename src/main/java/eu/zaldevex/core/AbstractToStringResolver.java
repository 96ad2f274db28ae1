package eu.zaldevex.core;

import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.MethodInvocation;

import eu.zaldevex.rules.api.AbstractASTRuleVisitor;
import eu.zaldevex.rules.api.AnnotationMatcher;

/**
 * Removes {@code toString()} called on a String, e.g.
 * {@code String t = s.toString();} becomes {@code String t = s;}.
 */
public class AbstractToStringResolver extends AbstractASTRuleVisitor {

	@Override
	public boolean visit(MethodInvocation invocation) {
		Expression receiver = invocation.getExpression();
		if (!"toString".equals(invocation.getName() //$NON-NLS-1$
			.getIdentifier()) || !invocation.arguments()
				.isEmpty()
				|| receiver == null
				|| !AnnotationMatcher.isContentOfType(receiver.resolveTypeBinding(), "java.lang.String")) { //$NON-NLS-1$
			return true;
		}
		astRewrite.replace(invocation, astRewrite.createMoveTarget(receiver), null);
		onRewrite();
		resolve(invocation);
		return true;
	}

	/**
	 * Called for each removed {@code toString()} invocation.
	 */
	public void resolve(MethodInvocation invocation) {
		/* Consume event. */
	}
}
