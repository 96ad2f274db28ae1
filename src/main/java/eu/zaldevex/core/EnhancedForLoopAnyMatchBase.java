package eu.zaldevex.core;

import java.util.Optional;

import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.BooleanLiteral;
import org.eclipse.jdt.core.dom.EnhancedForStatement;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.IfStatement;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;

/**
 * Turns {@code boolean found = false; for (T x : coll) { if (condition) { found = true; break; } }}
 * into {@code boolean found = coll.stream().anyMatch(x -> condition);} and calls
 * {@link #createFix(EnhancedForStatement)}.
 */
public abstract class EnhancedForLoopAnyMatchBase extends AbstractASTRewriteRule {

	private static final String ANY_MATCH = "anyMatch"; //$NON-NLS-1$

	/**
	 * Rewrites a matching loop.
	 *
	 * @return false when the loop was rewritten, else true
	 */
	@Override
	public boolean visit(EnhancedForStatement loop) {
		Optional<Assignment> assignment = isStreamableLoop(loop) ? findAssignmentBeforeBreak(loop) : Optional.empty();
		if (!assignment.isPresent() || !isBooleanLiteral(assignment.get()
			.getRightHandSide(), true)) {
			return true;
		}
		SimpleName flag = (SimpleName) assignment.get()
			.getLeftHandSide();
		Optional<VariableDeclarationFragment> declaration = findDeclarationBefore(flag, loop);
		if (!declaration.isPresent() || !isBooleanLiteral(declaration.get()
			.getInitializer(), false)) {
			return true;
		}
		IfStatement ifStatement = (IfStatement) assignment.get()
			.getParent()
			.getParent()
			.getParent();
		replaceWithDeclaration(loop, declaration.get(),
				createStreamInvocation(loop, ANY_MATCH, astRewrite.createCopyTarget(ifStatement.getExpression())));
		createFix(loop);
		onRewrite();
		return false;
	}

	private static boolean isBooleanLiteral(Expression expression, boolean value) {
		return expression instanceof BooleanLiteral && ((BooleanLiteral) expression).booleanValue() == value;
	}
}
