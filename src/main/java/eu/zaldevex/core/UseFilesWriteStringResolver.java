/*
 * Hands try statements accepted by the predicate to AbstractTryStatementRule, which reports either
 * a try statement or an expression statement. Both reportIssue overrides funnel into reportNode.
 * reportNode records a marker spanning the given node, with the descriptor's description as
 * preview and no highlight. The visit always returns true, so nested try statements are tested
 * too.
 */
package eu.zaldevex.core;

import java.util.function.Predicate;

import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.ExpressionStatement;
import org.eclipse.jdt.core.dom.TryStatement;

import eu.zaldevex.rules.api.ReportBuilder;
import eu.zaldevex.rules.api.Resolvable;
import eu.zaldevex.rules.api.RuleDescriptor;

/**
 * resolve UseFilesWriteStringRule
 */
public class UseFilesWriteStringResolver extends AbstractTryStatementRule implements Resolvable {

	public static final String RESOLVER_NAME = "UseFilesWriteStringResolver"; //$NON-NLS-1$

	/**
	 * Tested against each try statement before the inherited analysis runs.
	 */
	private Predicate<ASTNode> predicate;

	private RuleDescriptor descriptor;

	public UseFilesWriteStringResolver(Predicate<ASTNode> predicate) {
		this.predicate = predicate;
		this.descriptor = RuleDescriptorFactory.findByRuleId("UseFilesWriteString"); //$NON-NLS-1$
	}

	@Override
	public RuleDescriptor getRuleDescriptor() {
		return descriptor;
	}

	@Override
	public boolean visit(TryStatement tryStatement) {
		if (predicate.test(tryStatement)) {
			// The superclass result is ignored and traversal continues into the try statement.
			super.visit(tryStatement);
		}
		return true;
	}

	@Override
	public void reportIssue(TryStatement tryStatement) {
		// The marker spans the entire try statement, resources and blocks included.
		this.reportNode(tryStatement);
	}

	@Override
	public void reportIssue(ExpressionStatement expressionStatement) {
		// The marker covers the statement's parent rather than the statement itself; for a
		// statement directly inside the try body, that parent is the body block.
		this.reportNode(expressionStatement.getParent());
	}

	/**
	 * Shared by both overrides; offset, length and line all come from the node given.
	 */
	private void reportNode(ASTNode node) {
		int weight = descriptor.getWeight();
		// No highlight range is sent, as no preview node is built.
		int highlightLength = 0;
		int startPosition = node.getStartPosition();
		// Length covers the whole node, so a block parent yields a marker over all of its
		// statements.
		int length = node.getLength();
		CompilationUnit compilationUnit = getCompilationUnit();
		int line = compilationUnit.getLineNumber(node.getStartPosition());
		IJavaElement compilationUnitElement = compilationUnit.getJavaElement();

		ReportBuilder reportBuilder = new ReportBuilder();

		addMarkerEvent(reportBuilder.withResolverName(RESOLVER_NAME)
			.withName(descriptor.getName())
			.withMessage(descriptor.getDescription())
			.withJavaElement(compilationUnitElement)
			.withHighlightLength(highlightLength)
			.withOffset(startPosition)
			.withCodePreview(descriptor.getDescription())
			.withLength(length)
			.withWeight(weight)
			.withLineNumber(line)
			.build());
	}

}
