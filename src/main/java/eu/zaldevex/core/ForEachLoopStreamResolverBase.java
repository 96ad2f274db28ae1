package eu.zaldevex.core;

import java.util.Optional;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.EnhancedForStatement;
import org.eclipse.jdt.core.dom.ExpressionStatement;
import org.eclipse.jdt.core.dom.Statement;

/**
 * Turns {@code for (T x : coll) body} into {@code coll.stream().forEach(x -> body);} when the body
 * has no jump, captures only effectively final locals and handles its checked exceptions, then
 * calls {@link #reportFinding(EnhancedForStatement)}.
 */
public abstract class ForEachLoopStreamResolverBase extends AbstractASTRewriteRule {

	private static final String FOR_EACH = "forEach"; //$NON-NLS-1$

	/**
	 * Checks and rewrites the loop after its children are visited.
	 */
	@Override
	public void endVisit(EnhancedForStatement loop) {
		Statement body = loop.getBody();
		if (!isStreamableLoop(loop)) {
			return;
		}
		FinalVariableCollector collector = new FinalVariableCollector(loop.getParameter()
			.getName());
		body.accept(collector);
		if (!collector.isSafeToExtract() || !EscapeChecker.isConfinedTo(body, body)) {
			return;
		}
		Optional<ExpressionStatement> expressionStatement = findBodyExpressionStatement(loop);
		ASTNode lambdaBody = expressionStatement.isPresent()
				? astRewrite.createMoveTarget(expressionStatement.get()
					.getExpression())
				: astRewrite.createMoveTarget(body);
		astRewrite.replace(loop,
				loop.getAST()
					.newExpressionStatement(createStreamInvocation(loop, FOR_EACH, lambdaBody)),
				null);
		reportFinding(loop);
		onRewrite();
	}
}
