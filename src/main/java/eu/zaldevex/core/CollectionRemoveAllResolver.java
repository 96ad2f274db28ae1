/*
 * Passes method invocations accepted by a predicate to the inherited check, which calls
 * trackedCallHandled for each call it tracks. That callback builds a preview clear() invocation on
 * a copy of the same receiver and emits a marker for the original call. The preview node is
 * created in the same AST but never inserted, so the visited tree is left as it was.
 */
package eu.zaldevex.core;

import java.util.function.Predicate;

import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.MethodInvocation;

import eu.zaldevex.rules.api.ReportBuilder;
import eu.zaldevex.rules.api.Resolvable;
import eu.zaldevex.rules.api.RuleDescriptor;

/**
 * Reports invocations passed to trackedCallHandled, previewing a clear() call on a copy of the same
 * receiver.
 */
public class CollectionRemoveAllResolver extends RemoveAllToClearVisitor implements Resolvable {

	public static final String RESOLVER_NAME = "CollectionRemoveAllResolver"; //$NON-NLS-1$

	private Predicate<ASTNode> filter;
	private RuleDescriptor rule;

	public CollectionRemoveAllResolver(Predicate<ASTNode> filter) {
		this.filter = filter;
		rule = RuleDescriptorFactory.findByRuleId("CollectionRemoveAll"); //$NON-NLS-1$
	}
	
	@Override
	public RuleDescriptor getRuleDescriptor() {
		return rule;
	}
	
	@Override
	public boolean visit(MethodInvocation node) {
		// Only accepted invocations reach the inherited check; returning true afterwards still
		// lets nested invocations, such as those inside the arguments, be visited.
		if(this.filter.test(node)) {
			super.visit(node);
		}
		return true;
	}

	@Override
	public void trackedCallHandled(MethodInvocation node) {
		int weight = this.rule.getWeight();
		AST ast = node.getAST();
		MethodInvocation newClearMethod = ast.newMethodInvocation();
		newClearMethod.setName(ast.newSimpleName("clear")); //$NON-NLS-1$
		// The receiver must be copied because a node can have only one parent; setting the
		// original expression here would detach it from the visited call.
		newClearMethod.setExpression(
				(Expression) ASTNode.copySubtree(ast, node.getExpression()));
		// The highlight length is read from the new, unpositioned node, not from the visited call.
		int highlightLength = newClearMethod.getLength();
		// Offset and length cover the whole visited invocation, while the line number comes from
		// its start position.
		int offset = node.getStartPosition();
		int length = node.getLength();
		CompilationUnit compilationUnit = getCompilationUnit();
		int lineNumber = compilationUnit.getLineNumber(node.getStartPosition());
		IJavaElement javaElement = compilationUnit.getJavaElement();
		addMarkerEvent(new ReportBuilder()
				.withResolverName("CollectionRemoveAllResolver")
				.withName(rule.getName())
				.withMessage(rule.getDescription())
				.withJavaElement(javaElement)
				.withHighlightLength(highlightLength)
				.withOffset(offset)
				.withCodePreview(newClearMethod.toString())
				.withLength(length)
				.withWeight(weight)
				.withLineNumber(lineNumber)
				.build());
	}
}
