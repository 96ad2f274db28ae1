/*
 * Reports enhanced-for loops that the parent visitor recognises as "for each element, if a
 * condition holds, do something". Each report carries a preview of the loop with a break appended
 * to the if's then-branch. A node predicate given at construction decides whether the inherited
 * analysis runs. The two hook overrides build the preview from copies of the loop, the if and its
 * body, so the analysed tree is not changed. Each hook then sends one marker event built from the
 * rule descriptor's weight, name and description.
 */
package eu.zaldevex.core;

import java.util.function.Predicate;

import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.BreakStatement;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.EnhancedForStatement;
import org.eclipse.jdt.core.dom.ExpressionStatement;
import org.eclipse.jdt.core.dom.IfStatement;

import eu.zaldevex.rules.api.ReportBuilder;
import eu.zaldevex.rules.api.Resolvable;
import eu.zaldevex.rules.api.RuleDescriptor;

public class InsertBreakStatementResolver extends EnhancedForBreakInserter implements Resolvable {

	public static final String RESOLVER_NAME = "InsertBreakStatementInLoopsResolver"; //$NON-NLS-1$
	/**
	 * Decides for each loop node whether the inherited analysis runs at all.
	 */
	private Predicate<ASTNode> filter;
	/**
	 * Looked up once by rule id; its weight, name and description fill both kinds of report below.
	 */
	private RuleDescriptor rule;

	public InsertBreakStatementResolver(Predicate<ASTNode> filter) {
		this.filter = filter;
		this.rule = RuleDescriptorFactory.findByRuleId("InsertBreakStatementInLoops"); //$NON-NLS-1$
	}

	@Override
	public RuleDescriptor getRuleDescriptor() {
		return rule;
	}

	@Override
	public boolean visit(EnhancedForStatement node){
		// The inherited visit's return value is ignored. Returning false stops traversal of the
		// loop's children, so a for loop nested inside this one is never visited here, whether or
		// not the filter accepts the outer loop.
		if(filter.test(node)) {
			super.visit(node);
		}
		return false;
	}

	@Override
	public void onForEachIfBlock(EnhancedForStatement forStatement, IfStatement ifStatement, Block bodyBlock) {
		AST ast = forStatement.getAST();
		// Copies are needed because a JDT node can be attached to only one parent. Changing the
		// copies also leaves the original loop as it is while the preview is assembled.
		EnhancedForStatement rewriteFor = (EnhancedForStatement) ASTNode.copySubtree(ast, forStatement);
		IfStatement rewriteIf = (IfStatement) ASTNode.copySubtree(ast, ifStatement);
		Block rewritedBlock = (Block) ASTNode.copySubtree(ast, bodyBlock);
		
		BreakStatement breakStatement = ast.newBreakStatement();
		
		rewritedBlock.statements()
			.add(breakStatement);
		// The then-branch becomes the copied block ending in break, e.g. if (x > 0) { count++; }
		// turns into if (x > 0) { count++; break; }.
		rewriteIf.setThenStatement(rewritedBlock);
		// The copied loop's body is replaced by the rewritten if alone, so the preview shows only
		// that if inside the loop.
		rewriteFor.setBody(rewriteIf);
		int severity = rule.getWeight();
		// The highlight length is the length stored on the copied loop plus the printed length of
		// the break statement. The other hook instead uses the full printed length of its preview.
		int replacementLength = rewriteFor.getLength() + breakStatement.toString().length();
		int offset = forStatement.getStartPosition();
		int length = forStatement.getLength();
		CompilationUnit compilationUnit = getCompilationUnit();
		int lineNumber = compilationUnit.getLineNumber(forStatement.getStartPosition());
		IJavaElement element = compilationUnit.getJavaElement();
		addMarkerEvent(new ReportBuilder()
				.withResolverName(RESOLVER_NAME)
				.withName(rule.getName())
				.withMessage(rule.getDescription())
				.withJavaElement(element)
				.withHighlightLength(replacementLength)
				.withOffset(offset)
				.withCodePreview(rewriteFor.toString())
				.withLength(length)
				.withWeight(severity)
				.withLineNumber(lineNumber)
				.build());
	}

	@Override
	public void onForEachIfStatement(EnhancedForStatement forStatement, IfStatement ifStatement,
			ExpressionStatement thenBodyStatement) {
		AST ast = forStatement.getAST();
		EnhancedForStatement rewriteFor = (EnhancedForStatement) ASTNode.copySubtree(ast, forStatement);
		IfStatement rewriteIf = (IfStatement) ASTNode.copySubtree(ast, ifStatement);
		// The single then-statement is not a block, so a new block is created to hold it together
		// with the break.
		Block rewritedBlock = ast.newBlock();
		ExpressionStatement rewritedThenStatement = (ExpressionStatement) ASTNode.copySubtree(ast, thenBodyStatement);
		BreakStatement breakStatement = ast.newBreakStatement();
		// Order matters: the copied statement goes first and the break last, giving if (c) {
		// doWork(); break; }.
		rewritedBlock.statements()
			.add(rewritedThenStatement);
		rewritedBlock.statements()
			.add(breakStatement);
		rewriteIf.setThenStatement(rewritedBlock);
		rewriteFor.setBody(rewriteIf);
		
		int severity = rule.getWeight();
		// Here the highlight length is the character count of the whole printed preview loop.
		int replacementLength = rewriteFor.toString().length();
		int offset = forStatement.getStartPosition();
		int length = forStatement.getLength();
		CompilationUnit compilationUnit = getCompilationUnit();
		int lineNumber = compilationUnit.getLineNumber(forStatement.getStartPosition());
		IJavaElement element = compilationUnit.getJavaElement();
		addMarkerEvent(new ReportBuilder()
				.withResolverName(RESOLVER_NAME)
				.withName(rule.getName())
				.withMessage(rule.getDescription())
				.withJavaElement(element)
				.withHighlightLength(replacementLength)
				.withOffset(offset)
				.withCodePreview(rewriteFor.toString())
				.withLength(length)
				.withWeight(severity)
				.withLineNumber(lineNumber)
				.build());
	}
}
