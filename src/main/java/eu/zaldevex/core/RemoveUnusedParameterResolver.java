/*
 * Reports method parameters as removable. Only declarations that pass the filter go to the
 * superclass. Each reported parameter gets a marker over that parameter's source range. The
 * preview is a detached copy of the method with that parameter removed, an empty body and no
 * Javadoc.
 */
package eu.zaldevex.core;

import java.util.function.Predicate;

import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.Javadoc;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;

import eu.zaldevex.rules.api.ReportBuilder;
import eu.zaldevex.rules.api.Resolvable;
import eu.zaldevex.rules.api.RuleDescriptor;

/**
 * Class with the sole purpose to delegate the calls of
 * {@link AbstractMethodDeclarationResolver#visit(MethodDeclaration)} to the
 * superclass when the node passed fits with nodes to be analyzed by the rule
 */
public class RemoveUnusedParameterResolver extends AbstractMethodDeclarationResolver implements Resolvable {

	public static final String RESOLVER_NAME = "RemoveUnusedParameterResolver"; //$NON-NLS-1$

	private Predicate<ASTNode> filter;

	private RuleDescriptor rule;

	public RemoveUnusedParameterResolver(Predicate<ASTNode> filter) {
		this.filter = filter;
		this.rule = RuleDescriptorFactory.findByRuleId("RemoveUnusedParameter"); //$NON-NLS-1$
	}

	@Override
	public RuleDescriptor getRuleDescriptor() {
		return rule;
	}

	@Override
	public boolean visit(MethodDeclaration node) {
		if (filter.test(node)) {
			super.visit(node);
		}
		// Returning false stops traversal below every method declaration, filtered or not, so
		// nothing inside the method is visited by this resolver.
		return false;
	}

	@Override
	public void visitRemovableParameter(SingleVariableDeclaration param, MethodDeclaration node, int index) {

		int severity = rule.getWeight();
		int offset = param.getStartPosition();
		// The marker spans only the parameter's own source text, not the whole method.
		int originalLength = param.getLength();

		AST ast = node.getAST();
		// Edits go to a copy, so removing the parameter and replacing the body leave the real tree
		// unchanged.
		MethodDeclaration methodCopy = (MethodDeclaration) ASTNode.copySubtree(ast, node);
		methodCopy.setBody(ast.newBlock());
		// index must be valid for the parameter list, otherwise remove throws; for example, index
		// 1 in (a, b, c) leaves (a, c).
		methodCopy.parameters()
			.remove(index);

		Javadoc javadoc = methodCopy.getJavadoc();
		if (javadoc != null) {
			// Removing the Javadoc from the copy leaves only the signature and the empty block in
			// the preview text.
			javadoc.delete();
		}

		int replacementLength = 0;

		CompilationUnit cu = getCompilationUnit();
		int lineNumber = cu.getLineNumber(param.getStartPosition());
		IJavaElement element = cu.getJavaElement();

		addMarkerEvent(new ReportBuilder().withResolverName(RESOLVER_NAME)
			.withName(rule.getName())
			.withMessage(rule.getDescription())
			.withJavaElement(element)
			.withHighlightLength(replacementLength)
			.withOffset(offset)
			.withCodePreview(methodCopy.toString())
			.withLength(originalLength)
			.withWeight(severity)
			.withLineNumber(lineNumber)
			.build());
	}
}
