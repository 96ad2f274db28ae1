/*
 * Builds a rule report for one AST node. The rule gives the name, weight and description, and the
 * description is used both as the message and as the code preview. The node gives the offset and
 * length. The compilation unit turns the offset into a line number and gives the owning Java
 * element.
 */
package eu.zaldevex.core;

import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.CompilationUnit;

import eu.zaldevex.rules.api.ReportBuilder;
import eu.zaldevex.rules.api.RuleDescriptor;
import eu.zaldevex.rules.api.RuleResult2;

/**
 * Provides a centralised util for creating new {@link RuleResult2} objects.
 */
public class ResultFactory {

	private ResultFactory() {
		// in order to hide implicit constructor
	}

	/**
	 * The node's start position is looked up in compilationUnit's line table, so the node should
	 * come from that same unit.
	 */
	public static RuleResult2 createResult(CompilationUnit compilationUnit, ASTNode node, String resolverName,
			RuleDescriptor rule) {
		int severity = rule.getWeight();
		// The highlight length reported is always zero.
		int highlightLength = 0;
		int startPosition = node.getStartPosition();
		int length = node.getLength();
		int lineNumber = compilationUnit.getLineNumber(node.getStartPosition());
		IJavaElement javaElement = compilationUnit.getJavaElement();

		return new ReportBuilder().withResolverName(resolverName)
			.withName(rule.getName())
			.withMessage(rule.getDescription())
			.withJavaElement(javaElement)
			.withHighlightLength(highlightLength)
			.withOffset(startPosition)
			.withCodePreview(rule.getDescription())
			.withLength(length)
			.withWeight(severity)
			.withLineNumber(lineNumber)
			.build();

	}
}
