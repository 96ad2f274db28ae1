/*
 * Collapses a loop that assigns to an earlier-declared variable and breaks at the first matching
 * element into one stream-based declaration. The loop must pass isStreamableLoop and
 * findAssignmentBeforeBreak, and findDeclarationBefore must find the variable's declaration. The
 * declaration's initializer becomes the orElse default. A rewritten loop returns false, so its
 * children are not visited.
 */
package eu.zaldevex.core;

import java.util.Optional;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.EnhancedForStatement;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.IfStatement;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;

import eu.zaldevex.rules.api.AstNodeFactory;

/**
 * Turns {@code T r = d; for (E x : coll) { if (condition) { r = value; break; } }} into
 * {@code T r = coll.stream().filter(x -> condition).map(x -> value).findFirst().orElse(d);} (no map
 * step when value is x) and calls {@link #createFix(EnhancedForStatement)}.
 */
public abstract class EnhancedForLoopFindFirstBase extends AbstractASTRewriteRule {

	private static final String FILTER = "filter"; //$NON-NLS-1$
	private static final String MAP = "map"; //$NON-NLS-1$
	private static final String FIND_FIRST = "findFirst"; //$NON-NLS-1$
	private static final String OR_ELSE = "orElse"; //$NON-NLS-1$

	/**
	 * Rewrites a matching loop.
	 *
	 * @return false when the loop was rewritten, else true
	 */
	@Override
	public boolean visit(EnhancedForStatement loop) {
		Optional<Assignment> assignment = isStreamableLoop(loop) ? findAssignmentBeforeBreak(loop) : Optional.empty();
		if (!assignment.isPresent()) {
			return true;
		}
		SimpleName result = (SimpleName) assignment.get()
			.getLeftHandSide();
		Expression value = assignment.get()
			.getRightHandSide();
		Optional<VariableDeclarationFragment> declaration = findDeclarationBefore(result, loop);
		// The collector is seeded with the loop parameter and run over the assigned value; if it
		// reports any candidates, the loop is kept.
		EffectivelyFinalVariableCollector collector = new EffectivelyFinalVariableCollector(loop.getParameter()
			.getName());
		value.accept(collector);
		// The third parent of the assignment is cast to IfStatement, and that if's condition
		// becomes the filter predicate.
		IfStatement ifStatement = (IfStatement) assignment.get()
			.getParent()
			.getParent()
			.getParent();
		if (!declaration.isPresent() || collector.hasCandidates() || !EscapeChecker.isConfinedTo(value, ifStatement)) {
			return true;
		}
		Expression defaultValue = declaration.get()
			.getInitializer();
		ITypeBinding defaultType = defaultValue.resolveTypeBinding();
		ITypeBinding valueType = value.resolveTypeBinding();
		// A null default passes for any value type. Otherwise the default's type must be
		// assignable to the value's type, because orElse takes the stream element type. For
		// example, a String default with an Object value passes, while an Object default with a
		// String value is rejected.
		if (defaultType == null || valueType == null
				|| !defaultType.isNullType() && !defaultType.isAssignmentCompatible(valueType)) {
			return true;
		}
		AST ast = loop.getAST();
		String parameter = loop.getParameter()
			.getName()
			.getIdentifier();
		MethodInvocation stream = createStreamInvocation(loop, FILTER,
				astRewrite.createCopyTarget(ifStatement.getExpression()));
		// The map step is skipped only when the value is the bare loop parameter, as in r = x,
		// since filter already yields x.
		if (!(value instanceof SimpleName) || !((SimpleName) value).getIdentifier()
			.equals(parameter)) {
			stream = AstNodeFactory.createMethodInvocation(ast, stream, ast.newSimpleName(MAP),
					AstNodeFactory.createLambdaExpression(ast, astRewrite.createCopyTarget(value), parameter));
		}
		// findFirst().orElse(default) keeps the original initializer as the result when no element
		// matches.
		MethodInvocation findFirst = AstNodeFactory.createMethodInvocation(ast,
				AstNodeFactory.createMethodInvocation(ast, stream, ast.newSimpleName(FIND_FIRST)),
				ast.newSimpleName(OR_ELSE), (Expression) astRewrite.createCopyTarget(defaultValue));
		replaceWithDeclaration(loop, declaration.get(), findFirst);
		createFix(loop);
		onRewrite();
		return false;
	}
}
