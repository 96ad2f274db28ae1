/*
 * Rewrites if (opt.isPresent()) { ... opt.get() ... } else { ... } into a single
 * opt.ifPresentOrElse call with a one-parameter lambda and a no-argument lambda. The isPresent
 * call must be the whole condition of the if, on a receiver of the configured optional type. Both
 * branches must pass isRewritable, and the else branch must be a block or an expression statement.
 * The get() calls in the then branch are replaced by a chosen variable name before that branch is
 * copied into the first lambda.
 */
package eu.zaldevex.core;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ExpressionStatement;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.IfStatement;
import org.eclipse.jdt.core.dom.LambdaExpression;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.Statement;

import eu.zaldevex.rules.api.AnnotationMatcher;
import eu.zaldevex.rules.api.AstNodeFactory;

public class IsPresentToIfPresentOrElseRule extends OptionalPresenceRule implements MethodCallVisitor {

	public boolean visit(MethodInvocation node) {
		if (!"isPresent".equals(node.getName()
			.getIdentifier())) {
			return true;
		}

		// A receiverless isPresent call cannot be an Optional call.
		Expression expression = node.getExpression();
		if (expression == null) {
			return true;
		}
		ITypeBinding binding = expression.resolveTypeBinding();
		if (!AnnotationMatcher.isContentOfType(binding, optionalClassName)) {
			return true;
		}

		// Only an isPresent call that is the whole if condition qualifies; negated or combined
		// conditions are skipped.
		if (node.getLocationInParent() != IfStatement.EXPRESSION_PROPERTY) {
			return true;
		}
		IfStatement ifStatement = (IfStatement) node.getParent();

		Statement elseBranch;

		Statement thenBranch = ifStatement.getThenStatement();
		// Each branch becomes a lambda body. A jump, a non-final local, or a variable escaping the if
		// would change meaning there, so such branches block the rewrite.
		if (!isRewritable(ifStatement, thenBranch)) {
			return true;
		}

		GetInvocationCollector getInvocationCollector = new GetInvocationCollector(node.getExpression());
		thenBranch.accept(getInvocationCollector);

		// A get() call that stands alone as an expression statement is not counted. If no other
		// get() call remains, nothing is rewritten.
		List<MethodInvocation> getInvocations = getInvocationCollector.getMatchingInvocations()
			.stream()
			.filter(methodInvocation -> ExpressionStatement.EXPRESSION_PROPERTY != methodInvocation
				.getLocationInParent())
			.collect(Collectors.toList());

		if (getInvocations.isEmpty()) {
			return true;
		}

		// only a block or an expression statement can become the body of the else lambda
		elseBranch = ifStatement.getElseStatement();
		if (elseBranch == null
				|| (elseBranch.getNodeType() != ASTNode.BLOCK
						&& elseBranch.getNodeType() != ASTNode.EXPRESSION_STATEMENT)) {
			return true;
		}

		if (!isRewritable(ifStatement, elseBranch)) {
			return true;
		}

		String name = chooseVariableName(thenBranch, getInvocations);
		// An empty name means no usable parameter name was found, so the if is left unchanged.
		if (name.isEmpty()) {
			return true;
		}

		ExpressionStatement ifPresentOrElseStatement = createIfPresentOrElseStatement(node, thenBranch,
				getInvocations, unwrapExpression(elseBranch), name);

		// The new statement replaces the whole if statement, including its condition and both
		// branches.
		astRewrite.replace(ifStatement, ifPresentOrElseStatement, null);
		removedNodes.clear();
		onRewrite();
		visitMethodCall(node);
		return true;
	}

	/**
	 * Applies three checks to a branch: it must contain no jump statement, nothing in it may
	 * escape the if statement, and it must hold no non-final local.
	 */
	private boolean isRewritable(IfStatement ifStatement, Statement statement) {
		if (JumpStatementDetector.containsJumpStatement(statement)) {
			return false;
		}
		if (!EscapeChecker.isConfinedTo(statement, ifStatement)) {
			return false;
		}

		if (containsNonFinalLocal(statement)) {
			return false;
		}
		return true;
	}

	private ExpressionStatement createIfPresentOrElseStatement(MethodInvocation isPresentInvocation, Statement thenBranch,
			List<MethodInvocation> getInvocations, ASTNode orElseBranch, String name) {
		// The get() calls are replaced by the name before the branch is copied, so the copy placed
		// in the lambda refers to the lambda parameter.
		thenBranch.accept(new InvocationReplacer(getInvocations, name, astRewrite));
		ASTNode unwrappedThenBranch = unwrapExpression(thenBranch);

		LambdaExpression thenLambdaExpression = AstNodeFactory.createLambdaExpression(isPresentInvocation.getAST(),
				astRewrite.createCopyTarget(unwrappedThenBranch), name);
		AST ast = isPresentInvocation.getAST();
		// The else lambda gets no parameters, which matches the no-argument action that
		// ifPresentOrElse takes.
		LambdaExpression orElseLambdaExpression = ast.newLambdaExpression();
		orElseLambdaExpression.setBody(astRewrite.createCopyTarget(orElseBranch));

		MethodInvocation ifPresentOrElseInvocation = ast.newMethodInvocation();
		ifPresentOrElseInvocation.setExpression((Expression) astRewrite.createCopyTarget(isPresentInvocation.getExpression()));
		ifPresentOrElseInvocation.setName(ast.newSimpleName("ifPresentOrElse"));//$NON-NLS-1$

		ifPresentOrElseInvocation.arguments()
			.add(thenLambdaExpression);
		ifPresentOrElseInvocation.arguments()
			.add(orElseLambdaExpression);

		return ast.newExpressionStatement(ifPresentOrElseInvocation);
	}

}
