/*
 * Turns a two-argument sort call whose receiver's type is Collections into a new call of sort on
 * the first argument, with the second argument as its only argument. The old call is replaced
 * through astRewrite, and then onRewrite and reportFix are called.
 */
package eu.zaldevex.core;

import java.util.Collections;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.MethodInvocation;

import eu.zaldevex.rules.api.AbstractASTRuleVisitor;
import eu.zaldevex.rules.api.AnnotationMatcher;
import eu.zaldevex.rules.api.AstNodeFactory;

/**
 * Replaces {@code Collections.sort(list, comparator)} with {@code list.sort(comparator)}.
 */
public class AbstractListSortVisitor extends AbstractASTRuleVisitor {

	@Override
	public boolean visit(MethodInvocation mi) {
		Expression receiver = mi.getExpression();
		if (!"sort".equals(mi.getName() //$NON-NLS-1$
			.getIdentifier()) || mi.arguments()
				.size() != 2
				|| receiver == null
				|| !AnnotationMatcher.isContentOfType(receiver.resolveTypeBinding(), Collections.class.getName())) {
			return true;
		}
		AST ast = mi.getAST();
		MethodInvocation sort = ast.newMethodInvocation();
		Expression list = (Expression) mi.arguments()
			.get(0);
		Expression moved = (Expression) astRewrite.createMoveTarget(list);
		// A non-primary list such as a ? b : c is wrapped, giving (a ? b : c).sort(cmp); without
		// the parentheses sort would apply to c alone.
		sort.setExpression(AbstractStringUtilsVisitor.isPrimary(list) ? moved
				: AstNodeFactory.createParenthesizedExpression(ast, moved));
		sort.setName(ast.newSimpleName("sort")); //$NON-NLS-1$
		sort.arguments()
			.add(astRewrite.createMoveTarget((Expression) mi.arguments()
				.get(1)));
		astRewrite.replace(mi, sort, null);
		onRewrite();
		// reportFix receives the original call, which the rewrite replaces, not the new sort call.
		reportFix(mi);
		return true;
	}

	/**
	 * Called after each rewrite; the default does nothing.
	 *
	 * @param node
	 *            the replaced Collections.sort call
	 */
	public void reportFix(MethodInvocation node) {
		/* Consume event. */
	}
}
