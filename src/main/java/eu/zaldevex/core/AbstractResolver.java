/*
 * Flattens forEach calls nested through their lambda parameters into one stream pipeline, with one
 * flatMap per flattened level. visit pushes onto matches each forEach that has at least one
 * flattenable level. endVisit pops it again and rewrites only when no enclosing match is still
 * open, so the outermost call takes the whole nest. findFlattenedParameters walks the lambdas
 * inward with findInnerForEach to decide how many levels to flatten. endVisit walks the same
 * levels again to build the chain and to find the lambda that the final forEach receives.
 */
package eu.zaldevex.core;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ExpressionStatement;
import org.eclipse.jdt.core.dom.LambdaExpression;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.SimpleName;

import eu.zaldevex.rules.api.AnnotationMatcher;
import eu.zaldevex.rules.api.AstNodeFactory;
import eu.zaldevex.rules.api.NameUsageFinder;
import eu.zaldevex.rules.api.NodeUtils;

/**
 * Replaces nested forEach calls {@code src.forEach(p -> p.forEach(inner))} by
 * {@code src.stream().flatMap(p -> p.stream()).forEach(inner)}, one flatMap per level, and calls
 * {@link #visitMethodInvocation(MethodInvocation)} with the outer call.
 */
public abstract class AbstractResolver extends StreamForEachMatcher implements MethodInvocationListener {

	/**
	 * Stack of matched forEach calls still being visited, innermost on top. The traversal's
	 * nesting keeps the pushes in visit and the pops in endVisit in step.
	 */
	private final Deque<MethodInvocation> matches = new ArrayDeque<>();

	/**
	 * Remembers a matching outer forEach call.
	 *
	 * @return true
	 */
	@Override
	public boolean visit(MethodInvocation node) {
		if ((isCollectionForEach(node) || isStreamForEach(node)) && !findFlattenedParameters(node).isEmpty()) {
			matches.push(node);
		}
		return true;
	}

	/**
	 * Rewrites the outermost matching call when it ends.
	 */
	@Override
	public void endVisit(MethodInvocation node) {
		// A node that was not pushed in visit is ignored here.
		if (matches.isEmpty() || matches.peek() != node) {
			return;
		}
		matches.pop();
		// An enclosing match is still open, so this inner match is left to the outer rewrite.
		if (!matches.isEmpty()) {
			return;
		}
		AST ast = node.getAST();
		Expression chain = (Expression) astRewrite.createCopyTarget(node.getExpression());
		if (isCollectionForEach(node)) {
			chain = AstNodeFactory.createMethodInvocation(ast, chain, ast.newSimpleName(STREAM));
		}
		LambdaExpression innermost = (LambdaExpression) node.arguments()
			.get(0);
		// Example: src.forEach(a -> a.forEach(b -> b.forEach(c -> use(c)))) yields the parameters
		// [a, b] and becomes src.stream().flatMap(a -> a.stream()).flatMap(b ->
		// b.stream()).forEach(c -> use(c)). Over the two iterations, innermost moves from the
		// a-lambda to the c-lambda.
		for (SimpleName parameter : findFlattenedParameters(node)) {
			MethodInvocation parameterStream = AstNodeFactory.createMethodInvocation(ast,
					ast.newSimpleName(parameter.getIdentifier()), ast.newSimpleName(STREAM));
			chain = AstNodeFactory.createMethodInvocation(ast, chain, ast.newSimpleName(FLAT_MAP),
					AstNodeFactory.createLambdaExpression(ast, parameterStream, parameter.getIdentifier()));
			innermost = (LambdaExpression) findInnerForEach(innermost).arguments()
				.get(0);
		}
		MethodInvocation forEach = AstNodeFactory.createMethodInvocation(ast, chain, ast.newSimpleName(FOR_EACH),
				(Expression) astRewrite.createMoveTarget(innermost));
		astRewrite.replace(node, forEach, null);
		onRewrite();
		visitMethodInvocation(node);
	}

	/**
	 * @return the lambda parameters of the levels that can be flattened, outer
	 *         first; empty when the call has no nested forEach
	 */
	private List<SimpleName> findFlattenedParameters(MethodInvocation forEach) {
		List<SimpleName> parameters = new ArrayList<>();
		LambdaExpression lambda = NodeUtils.findSingleInvocationArgument(forEach, LambdaExpression.class)
			.orElse(null);
		MethodInvocation inner = lambda == null ? null : findInnerForEach(lambda);
		while (inner != null) {
			// get() cannot fail here, because findInnerForEach returns non-null only for a lambda
			// that has a parameter name.
			SimpleName parameter = getLambdaParameterName(lambda).get();
			NameUsageFinder finder = new NameUsageFinder(parameter);
			((ASTNode) inner.arguments()
				.get(0)).accept(finder);
			// If the inner lambda uses the outer parameter, flattening would take that name out of
			// scope, so the walk stops before this level.
			if (!finder.getUsages()
				.isEmpty()) {
				break;
			}
			parameters.add(parameter);
			lambda = (LambdaExpression) inner.arguments()
				.get(0);
			inner = findInnerForEach(lambda);
		}
		return parameters;
	}

	/**
	 * @return the body {@code p.forEach(l)} or {@code p.stream().forEach(l)} of
	 *         the lambda (as expression or a block's only statement), p being its
	 *         Collection parameter and l a lambda; else null
	 */
	private MethodInvocation findInnerForEach(LambdaExpression lambda) {
		ASTNode body = lambda.getBody();
		if (body instanceof Block) {
			body = NodeUtils.findSingleBlockStatement((Block) body, ExpressionStatement.class)
				.map(ExpressionStatement::getExpression)
				.orElse(null);
		}
		SimpleName parameter = getLambdaParameterName(lambda).orElse(null);
		if (!(body instanceof MethodInvocation) || parameter == null) {
			return null;
		}
		MethodInvocation inner = (MethodInvocation) body;
		Expression receiver = inner.getExpression();
		// A p.stream().forEach(l) body is matched by looking through the argument-less stream()
		// call to its receiver.
		if (receiver instanceof MethodInvocation && STREAM.equals(((MethodInvocation) receiver).getName()
			.getIdentifier()) && ((MethodInvocation) receiver).arguments()
				.isEmpty()) {
			receiver = ((MethodInvocation) receiver).getExpression();
		}
		boolean matches = FOR_EACH.equals(inner.getName()
			.getIdentifier()) && receiver instanceof SimpleName
				&& ((SimpleName) receiver).getIdentifier()
					.equals(parameter.getIdentifier())
				&& AnnotationMatcher.matchesAnyType(receiver.resolveTypeBinding(),
						Collections.singletonList(COLLECTION_CLASS_NAME))
				&& NodeUtils.findSingleInvocationArgument(inner, LambdaExpression.class)
					.isPresent();
		return matches ? inner : null;
	}
}
