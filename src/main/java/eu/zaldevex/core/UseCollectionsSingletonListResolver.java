/*
 * Runs the inherited singleton-list analysis on invocations the predicate accepts. For each name
 * replacement it reports, the class emits a marker covering the whole node that owns the old name.
 * The highlight length is taken from the new name, and the preview shows only that new name, while
 * offset, length and line come from the parent node.
 */
package eu.zaldevex.core;

import java.util.function.Predicate;

import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.SimpleName;

import eu.zaldevex.rules.api.ReportBuilder;
import eu.zaldevex.rules.api.Resolvable;
import eu.zaldevex.rules.api.RuleDescriptor;

/**
 * 
 * Reports the fixes found by {@link AbstractSingletonListVisitor} for nodes
 * accepted by the given predicate.
 * 
 *
 */
public class UseCollectionsSingletonListResolver extends AbstractSingletonListVisitor implements Resolvable {

	public static final String RESOLVER_NAME = "UseCollectionsSingletonListResolver"; //$NON-NLS-1$

	private Predicate<ASTNode> predicate;
	private RuleDescriptor rule;

	public UseCollectionsSingletonListResolver(Predicate<ASTNode> predicate) {
		this.predicate = predicate;
		this.rule = RuleDescriptorFactory.findByRuleId("UseCollectionsSingletonList"); //$NON-NLS-1$
	}

	@Override
	public RuleDescriptor getRuleDescriptor() {
		return rule;
	}

	@Override
	public boolean visit(MethodInvocation methodInvocation) {
		if (predicate.test(methodInvocation)) {
			super.visit(methodInvocation);
		}
		// Traversal continues whether or not the predicate accepts, so nested invocations are
		// still offered to the analysis.
		return true;
	}

	@Override
	public void reportFix(SimpleName oldName, SimpleName newName) {
		int weight = rule.getWeight();
		int hintLength = newName.getLength();
		// The marker spans the old name's parent rather than just the name, for example the whole
		// enclosing invocation when the old name is its method name.
		ASTNode parent = oldName.getParent();
		int startPosition = parent.getStartPosition();
		int length = parent.getLength();
		CompilationUnit cu = getCompilationUnit();
		int lineNumber = cu.getLineNumber(parent.getStartPosition());

		IJavaElement javaElement = cu.getJavaElement();
		addMarkerEvent(new ReportBuilder().withResolverName(UseCollectionsSingletonListResolver.RESOLVER_NAME)
			.withName(rule.getName())
			.withMessage(rule.getDescription())
			.withJavaElement(javaElement)
			.withHighlightLength(hintLength)
			.withOffset(startPosition)
			.withCodePreview(newName.toString())
			.withLength(length)
			.withWeight(weight)
			.withLineNumber(lineNumber)
			.build());
	}

}
