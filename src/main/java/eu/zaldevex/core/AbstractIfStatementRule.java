package eu.zaldevex.core;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.IfStatement;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.PrimitiveType;
import org.eclipse.jdt.core.dom.Statement;
import org.eclipse.jdt.core.dom.rewrite.ListRewrite;

import eu.zaldevex.rules.api.AbstractASTRuleVisitor;
import eu.zaldevex.rules.api.ConditionRewriter;
import eu.zaldevex.rules.api.NodeUtils;

/**
 * Turns the final if statement of a void method into a guard condition:
 * {@code if (c) { a(); b(); }} becomes {@code if (!c) { return; } a(); b();}.
 */
public abstract class AbstractIfStatementRule extends AbstractASTRuleVisitor {

	private final Set<MethodDeclaration> handledMethods = new HashSet<>();

	/**
	 * Rewrites the last statement of a void method when it is an if without
	 * else around a block of at least two statements. Each method is handled
	 * once; a null method (an if outside any method) is skipped.
	 */
	@Override
	public boolean visit(MethodDeclaration methodDeclaration) {
		if (methodDeclaration == null || !handledMethods.add(methodDeclaration)) {
			return true;
		}
		Block body = methodDeclaration.getBody();
		if (body == null || !(methodDeclaration.getReturnType2() instanceof PrimitiveType returnType)
				|| returnType.getPrimitiveTypeCode() != PrimitiveType.VOID) {
			return true;
		}
		List<Statement> statements = NodeUtils.convertToTypedList(body.statements(), Statement.class);
		if (statements.isEmpty() || !(statements.get(statements.size() - 1) instanceof IfStatement ifStatement)
				|| ifStatement.getElseStatement() != null || !(ifStatement.getThenStatement() instanceof Block thenBlock)
				|| thenBlock.statements()
					.size() < 2) {
			return true;
		}
		AST ast = methodDeclaration.getAST();
		astRewrite.replace(ifStatement.getExpression(),
				ConditionRewriter.rewriteCondition(ifStatement.getExpression(), astRewrite), null);
		Block returnBlock = ast.newBlock();
		returnBlock.statements()
			.add(ast.newReturnStatement());
		astRewrite.replace(thenBlock, returnBlock, null);
		ListRewrite bodyStatements = astRewrite.getListRewrite(body, Block.STATEMENTS_PROPERTY);
		for (Object statement : thenBlock.statements()) {
			bodyStatements.insertLast(astRewrite.createMoveTarget((Statement) statement), null);
		}
		onRewrite();
		reportIssue(ifStatement);
		return true;
	}

	/**
	 * Called after the given if statement was turned into a guard.
	 */
	public void reportIssue(IfStatement ifStatement) {
		/* The default behaviour is to consume the event. */
	}
}
