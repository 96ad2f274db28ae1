/*
 * Only reports through visitMethodInvocation; nothing is rewritten here. A call qualifies when it
 * is a one-argument removeAll with an explicit receiver, its receiver's type matches Set and its
 * argument's type matches List.
 */
package eu.zaldevex.core;

import java.util.List;
import java.util.Set;

import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ExpressionStatement;
import org.eclipse.jdt.core.dom.MethodInvocation;

import eu.zaldevex.rules.api.AbstractASTRuleVisitor;
import eu.zaldevex.rules.api.AnnotationMatcher;

/**
 * Finds {@code set.removeAll(list);} whose result is unused, which could be
 * {@code list.forEach(set::remove);}.
 */
public abstract class AbstractInvocationResolver extends AbstractASTRuleVisitor implements MethodInvocationVisitor2 {

	@Override
	public boolean visit(MethodInvocation mi) {
		// The call must stand alone as an expression statement, so its boolean result is discarded
		// and the replacement need not yield one.
		if (!"removeAll".equals(mi.getName() //$NON-NLS-1$
			.getIdentifier()) || mi.arguments()
				.size() != 1
				|| mi.getExpression() == null
				|| mi.getLocationInParent() != ExpressionStatement.EXPRESSION_PROPERTY
				|| !AnnotationMatcher.matchesAnyType(mi.getExpression()
					.resolveTypeBinding(), toTypeNameList(Set.class.getName()))
				|| !AnnotationMatcher.matchesAnyType(((Expression) mi.arguments()
					.get(0)).resolveTypeBinding(), toTypeNameList(List.class.getName()))) {
			return true;
		}
		visitMethodInvocation(mi);
		return true;
	}
}
