/*
 * Rewrites an ifPresent consumer whose block holds one else-less if into a filter step plus a
 * smaller consumer, e.g. opt.ifPresent(s -> { if (s.isEmpty()) { log(s); } }) becomes opt.filter(s
 * -> s.isEmpty()).ifPresent(s -> log(s)). The visitor checks the shape, builds two lambdas from
 * copies of the one parameter, swaps the receiver and the lambda in the rewrite, then keeps the
 * block's other comments before the enclosing statement. Returning true in every case keeps the
 * visit going into nested lambdas.
 */
package eu.zaldevex.core;

import java.util.List;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.Comment;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.IfStatement;
import org.eclipse.jdt.core.dom.LambdaExpression;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.Statement;
import org.eclipse.jdt.core.dom.VariableDeclaration;

import eu.zaldevex.rules.api.CommentRewriter;
import eu.zaldevex.rules.api.NameUsageFinder;
import eu.zaldevex.rules.api.NodeUtils;

/**
 * Turns "opt.ifPresent(s -> { if (cond(s)) { ... } })" into "opt.filter(s -> cond(s)).ifPresent(s
 * -> { ... })" when the if without else is the only statement of the consumer.
 */
public class IfPresentLambdaRefactoring extends OptionalPresenceRule implements LambdaVisitor {

	@Override
	public boolean visit(LambdaExpression node) {
		// Skips lambdas that are not an argument of an ifPresent call on the configured optional
		// class, and expression-bodied lambdas. Passing this check is what makes the cast of the
		// parent at 228 hold.
		if (node.getLocationInParent() != MethodInvocation.ARGUMENTS_PROPERTY
				|| !isInvocationOn((MethodInvocation) node.getParent(), optionalClassName, "ifPresent") //$NON-NLS-1$
				|| !(node.getBody() instanceof Block body)) {
			return true;
		}
		VariableDeclaration parameter = NodeUtils
			.findSingletonListElement(node.parameters(), VariableDeclaration.class)
			.orElse(null);
		IfStatement ifStatement = NodeUtils.findSingletonListElement(body.statements(), IfStatement.class)
			.orElse(null);
		// An else branch would have to run for present values that fail the test, which a filter
		// step would drop.
		if (parameter == null || ifStatement == null || ifStatement.getElseStatement() != null) {
			return true;
		}
		Expression condition = ifStatement.getExpression();
		// A condition that never reads the parameter is left alone, so only value-dependent tests
		// move into filter.
		NameUsageFinder usageFinder = new NameUsageFinder(parameter.getName());
		condition.accept(usageFinder);
		if (usageFinder.getUsages()
			.isEmpty()) {
			return true;
		}

		AST ast = node.getAST();
		// The parameter is copied once for each lambda because one node cannot have two parents.
		LambdaExpression consumer = LambdaUtils.createLambda(astRewrite,
				(VariableDeclaration) ASTNode.copySubtree(ast, parameter), ifStatement.getThenStatement());
		if (consumer == null) {
			return true;
		}
		MethodInvocation ifPresent = (MethodInvocation) node.getParent();
		MethodInvocation filter = ast.newMethodInvocation();
		// Copying the original receiver keeps it in the filter call, and the replace at 235 then
		// puts filter where the receiver stood.
		filter.setExpression((Expression) astRewrite.createCopyTarget(ifPresent.getExpression()));
		filter.setName(ast.newSimpleName("filter")); //$NON-NLS-1$
		filter.arguments()
			.add(LambdaUtils.createLambda(astRewrite, (VariableDeclaration) ASTNode.copySubtree(ast, parameter),
					condition));
		astRewrite.replace(ifPresent.getExpression(), filter, null);
		astRewrite.replace(node, consumer, null);
		// The copied condition and then branch keep their comments; the others of the block are saved.
		CommentRewriter commentRewriter = getCommentRewriter();
		// Starts from all comments inside the old block and drops those tied to the condition or
		// then branch.
		List<Comment> dropped = commentRewriter.findInternalComments(body);
		dropped.removeAll(commentRewriter.findRelatedComments(condition));
		dropped.removeAll(commentRewriter.findRelatedComments(ifStatement.getThenStatement()));
		commentRewriter.saveBeforeStatement(NodeUtils.getSpecificAncestor(node, Statement.class), dropped);
		onRewrite();
		onLambda(node);
		return true;
	}
}
