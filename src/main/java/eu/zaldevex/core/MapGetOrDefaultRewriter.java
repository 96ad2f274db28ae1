/*
 * Rewrites a map lookup followed by a null fallback into one getOrDefault call. The visitor starts
 * at a get call, checks that it initializes a single local in a block, that the next statement is
 * an else-less null check of that local whose branch only assigns it, and that the fallback value
 * is safe to evaluate eagerly; it then replaces the get call, removes the if and calls the hook.
 */
package eu.zaldevex.core;

import java.util.List;
import java.util.Map;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ExpressionStatement;
import org.eclipse.jdt.core.dom.IfStatement;
import org.eclipse.jdt.core.dom.InfixExpression;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.NullLiteral;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.Statement;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.VariableDeclarationStatement;

import eu.zaldevex.rules.api.AbstractASTRuleVisitor;
import eu.zaldevex.rules.api.AnnotationMatcher;
import eu.zaldevex.rules.api.NameUsageFinder;
import eu.zaldevex.rules.api.NodeUtils;

/**
 * Turns "V v = m.get(k); if (v == null) v = d;" into "V v = m.getOrDefault(k, d);".
 */
public class MapGetOrDefaultRewriter extends AbstractASTRuleVisitor {

	@Override
	public boolean visit(MethodInvocation node) {
		// Requires a one-argument get with a receiver typed as a Map, used as the initializer of
		// the only variable of a declaration statement placed directly in a block;
		// node.getParent() is the fragment and its parent the statement.
		if (!"get".equals(node.getName() //$NON-NLS-1$
			.getIdentifier()) || node.arguments()
				.size() != 1
				|| node.getExpression() == null
				|| !AnnotationMatcher.matchesAnyType(node.getExpression()
					.resolveTypeBinding(), toTypeNameList(Map.class.getName()))
				|| node.getLocationInParent() != VariableDeclarationFragment.INITIALIZER_PROPERTY
				|| !(node.getParent()
					.getParent() instanceof VariableDeclarationStatement declaration)
				|| declaration.fragments()
					.size() != 1
				|| !(declaration.getParent() instanceof Block block)) {
			return true;
		}
		SimpleName variable = ((VariableDeclarationFragment) node.getParent()).getName();
		List<?> statements = block.statements();
		// The null check must be the very next statement, e.g. index 2 needs an IfStatement at
		// index 3; a declaration that is last in the block fails the first test.
		int index = statements.indexOf(declaration);
		if (index + 1 >= statements.size() || !(statements.get(index + 1) instanceof IfStatement ifStatement)
				|| ifStatement.getElseStatement() != null || !isNullCheck(ifStatement.getExpression(), variable)) {
			return true;
		}
		Statement then = ifStatement.getThenStatement();
		if (then instanceof Block thenBlock) {
			// A then block holding more or fewer than one statement yields null, which the next
			// check rejects.
			then = NodeUtils.findSingleBlockStatement(thenBlock, Statement.class)
				.orElse(null);
		}
		// Only a plain = to the same variable qualifies; v += d or an assignment to another name
		// is kept.
		if (!(then instanceof ExpressionStatement thenStatement)
				|| !(thenStatement.getExpression() instanceof Assignment assignment)
				|| assignment.getOperator() != Assignment.Operator.ASSIGN
				|| !(assignment.getLeftHandSide() instanceof SimpleName assigned)
				|| !assigned.getIdentifier()
					.equals(variable.getIdentifier())) {
			return true;
		}
		Expression defaultValue = assignment.getRightHandSide();
		NameUsageFinder usageFinder = new NameUsageFinder(variable);
		defaultValue.accept(usageFinder);
		// getOrDefault evaluates its default on every call, while the if ran it only on null, so
		// it must be free of side effects; it must also not read the variable, which would then
		// appear inside its own initializer.
		if (!SideEffectFreeChecker.isSideEffectFree(defaultValue) || !usageFinder.getUsages()
			.isEmpty()) {
			return true;
		}
		Expression key = (Expression) node.arguments()
			.get(0);
		AST ast = node.getAST();
		MethodInvocation getOrDefault = ast.newMethodInvocation();
		getOrDefault.setExpression((Expression) astRewrite.createCopyTarget(node.getExpression()));
		getOrDefault.setName(ast.newSimpleName("getOrDefault")); //$NON-NLS-1$
		getOrDefault.arguments()
			.add(astRewrite.createCopyTarget(key));
		getOrDefault.arguments()
			.add(astRewrite.createCopyTarget(defaultValue));
		astRewrite.replace(node, getOrDefault, null);
		// The if is removed along with the get replacement, since its assignment now lives in the
		// getOrDefault argument.
		astRewrite.remove(ifStatement, null);
		onRewrite();
		replaceWithGetOrDefault(node, key, defaultValue);
		return true;
	}

	/**
	 * Called after each rewrite; the default does nothing.
	 *
	 * @param node
	 *            the replaced get call
	 * @param key
	 *            its key
	 * @param defaultValue
	 *            the value assigned when the result was null
	 */
	public void replaceWithGetOrDefault(MethodInvocation node, Expression key, Expression defaultValue) {
		/* Consume event. */
	}

	private static boolean isNullCheck(Expression condition, SimpleName variable) {
		// Only a plain == with two operands counts; != and chains such as a == b == c are
		// rejected.
		if (!(condition instanceof InfixExpression infix) || infix.getOperator() != InfixExpression.Operator.EQUALS
				|| infix.hasExtendedOperands()) {
			return false;
		}
		Expression left = infix.getLeftOperand();
		Expression right = infix.getRightOperand();
		// Accepts null on either side, so both v == null and null == v match; with null on neither
		// side other is null and the check fails.
		Expression other = left instanceof NullLiteral ? right : right instanceof NullLiteral ? left : null;
		return other instanceof SimpleName name && name.getIdentifier()
			.equals(variable.getIdentifier());
	}
}
