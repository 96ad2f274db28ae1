/*
 * Marks field declarations and local variable declaration statements that the parent visitor
 * reports as declaring several variables at once. No rewritten code is previewed: each marker
 * carries the rule description as its preview and a zero highlight length. The marker spans the
 * whole declaration node passed to the hook.
 */
package eu.zaldevex.core;

import java.util.function.Predicate;

import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.VariableDeclarationStatement;

import eu.zaldevex.rules.api.ReportBuilder;
import eu.zaldevex.rules.api.Resolvable;
import eu.zaldevex.rules.api.RuleDescriptor;

public class MultiVariableDeclarationLineResolver extends SplitMultiDeclarations implements Resolvable {

	public static final String RESOLVER_NAME = "MultiVariableDeclarationLineResolver"; //$NON-NLS-1$
	private Predicate<ASTNode> filter;
	private RuleDescriptor rule;

	public MultiVariableDeclarationLineResolver(Predicate<ASTNode> filter) {
		this.filter = filter;
		this.rule = RuleDescriptorFactory.findByRuleId("MultiVariableDeclarationLine"); //$NON-NLS-1$
	}

	@Override
	public RuleDescriptor getRuleDescriptor() {
		return rule;
	}

	@Override
	public boolean visit(FieldDeclaration node) {
		if(filter.test(node)) {
			super.visit(node);
		}
		// Returning true in both visit methods keeps traversal going, so declarations nested
		// deeper, such as in anonymous class bodies, are still checked.
		return true;
	}
	
	@Override
	public boolean visit(VariableDeclarationStatement node) {
		if(filter.test(node)) {
			super.visit(node);
		}
		return true;
	}

	@Override
	public void onNode(ASTNode node) {

		int severity = rule.getWeight();
		// No replacement text is built, so the highlight length stays zero.
		int replacementLength = 0;
		int offset = node.getStartPosition();
		int length = node.getLength();
		CompilationUnit compilationUnit = getCompilationUnit();
		int lineNumber = compilationUnit.getLineNumber(node.getStartPosition());
		IJavaElement element = compilationUnit.getJavaElement();
		addMarkerEvent(new ReportBuilder()
				.withResolverName(RESOLVER_NAME)
				.withName(rule.getName())
				.withMessage(rule.getDescription())
				.withJavaElement(element)
				.withHighlightLength(replacementLength)
				.withOffset(offset)
				.withCodePreview(rule.getDescription())
				.withLength(length)
				.withWeight(severity)
				.withLineNumber(lineNumber)
				.build());
	}
}
