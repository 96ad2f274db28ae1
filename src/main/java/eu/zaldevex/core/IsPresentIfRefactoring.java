/*
 * Rewrites an else-less if (opt.isPresent()) whose branch uses opt.get() into opt.ifPresent(name
 * -> branch). The checks keep the branch to code that can run as a lambda body, then the get()
 * calls are renamed, the branch is copied into a lambda, comments are moved and the whole if is
 * replaced.
 */
package eu.zaldevex.core;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ExpressionStatement;
import org.eclipse.jdt.core.dom.IfStatement;
import org.eclipse.jdt.core.dom.LambdaExpression;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.Statement;

import eu.zaldevex.rules.api.AstNodeFactory;

/**
 * Turns "if (opt.isPresent()) { ... opt.get() ... }" without an else into "opt.ifPresent(name
 * -> ...)".
 */
public class IsPresentIfRefactoring extends OptionalPresenceRule implements MethodCallVisitor {

	@Override
	public boolean visit(MethodInvocation node) {
		if (!isInvocationOn(node, optionalClassName, "isPresent") //$NON-NLS-1$
				|| node.getLocationInParent() != IfStatement.EXPRESSION_PROPERTY) {
			return true;
		}
		IfStatement ifStatement = (IfStatement) node.getParent();
		Statement thenBranch = ifStatement.getThenStatement();
		// A return, break or continue inside a lambda would no longer leave the surrounding method
		// or loop, and a lambda can only capture effectively final locals.
		if (ifStatement.getElseStatement() != null || JumpStatementDetector.containsJumpStatement(thenBranch)
				|| !EscapeChecker.isConfinedTo(thenBranch, ifStatement) || containsNonFinalLocal(thenBranch)) {
			return true;
		}

		GetInvocationCollector getInvocationCollector = new GetInvocationCollector(node.getExpression());
		thenBranch.accept(getInvocationCollector);
		// A get() standing alone as a statement is dropped, since the bare name that would replace
		// it is not a valid statement.
		List<MethodInvocation> getInvocations = getInvocationCollector.getMatchingInvocations()
			.stream()
			.filter(methodInvocation -> ExpressionStatement.EXPRESSION_PROPERTY != methodInvocation
				.getLocationInParent())
			.collect(Collectors.toList());
		// Without a used get() there is no value to bind to the lambda parameter.
		if (getInvocations.isEmpty()) {
			return true;
		}

		String name = chooseVariableName(thenBranch, getInvocations);
		// An empty name means no usable name was chosen, so the if stays as it is.
		if (name.isEmpty()) {
			return true;
		}

		// The get() calls are replaced before the branch is copied, so the copy carries the name.
		thenBranch.accept(new InvocationReplacer(getInvocations, name, astRewrite));
		AST ast = node.getAST();
		LambdaExpression lambda = AstNodeFactory.createLambdaExpression(ast,
				astRewrite.createCopyTarget(unwrapExpression(thenBranch)), name);
		MethodInvocation ifPresent = ast.newMethodInvocation();
		ifPresent.setExpression((Expression) astRewrite.createCopyTarget(node.getExpression()));
		ifPresent.setName(ast.newSimpleName("ifPresent")); //$NON-NLS-1$
		ifPresent.arguments()
			.add(lambda);

		new IfStatementCommentMover(getCommentRewriter()).moveComments(node, ifStatement,
				unwrapExpression(thenBranch), removedNodes);
		astRewrite.replace(ifStatement, ast.newExpressionStatement(ifPresent), null);
		// Clearing after the move keeps nodes of this rewrite out of the next one.
		removedNodes.clear();
		onRewrite();
		visitMethodCall(node);
		return true;
	}
}
