/*
 * Reports map put calls that the parent rewriter marks as convertible to putIfAbsent, with the
 * preview statement map.putIfAbsent(key, value). The filter gates the inherited check for each
 * invocation. The hook builds the replacement statement from copies of the receiver and the first
 * two arguments. It then sends a marker spanning the original invocation, with localized name and
 * message and the rule's weight.
 */
package eu.zaldevex.core;

import eu.zaldevex.i18n.Messages;
import eu.zaldevex.rules.api.AstNodeFactory;
import eu.zaldevex.rules.api.ReportBuilder;
import eu.zaldevex.rules.api.Resolvable;
import eu.zaldevex.rules.api.RuleDescriptor;

import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ExpressionStatement;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.SimpleName;

public class PutIfAbsentResolver extends PutIfAbsentRewriter implements Resolvable {

	public static final String RESOLVER_NAME = "PutIfAbsentResolver"; //$NON-NLS-1$
	private Predicate<ASTNode> filter;
	private RuleDescriptor rule;

	public PutIfAbsentResolver(Predicate<ASTNode> filter) {
		this.filter = filter;
		this.rule = RuleDescriptorFactory.findByRuleId("PutIfAbsent"); //$NON-NLS-1$
	}

	@Override
	public RuleDescriptor getRuleDescriptor() {
		return rule;
	}

	@Override
	public boolean visit(MethodInvocation node) {
		// A rejected invocation returns false, so invocations inside its receiver or arguments are
		// not visited either.
		if (filter.test(node)) {
			return super.visit(node);
		}
		return false;
	}

	@Override
	public void onInvocation(MethodInvocation node) {
		ExpressionStatement replacement = createPutIfAbsentStatement(node);
			
		int severity = rule.getWeight();
		// The highlight length stays 0 here; only the preview text carries the replacement.
		int replacementLength = 0;
		int offset = node.getStartPosition();
		int length = node.getLength();
		CompilationUnit compilationUnit = getCompilationUnit();
		int lineNumber = compilationUnit.getLineNumber(node.getStartPosition());
		IJavaElement element = compilationUnit.getJavaElement();
		addMarkerEvent(new ReportBuilder()
				.withResolverName(RESOLVER_NAME)
				.withName(Messages.PutIfAbsentResolver_name)
				.withMessage(Messages.PutIfAbsentResolver_message)
				.withJavaElement(element)
				.withHighlightLength(replacementLength)
				.withOffset(offset)
				.withCodePreview(replacement.toString())
				.withLength(length)
				.withWeight(severity)
				.withLineNumber(lineNumber)
				.build());
	}

	/**
	 * Creates the {@link ExpressionStatement} replacement for:
	 * <code>map.put(key, value)</code></br>
	 * Becomes:
	 * <code>map.putIfAbsent(key, value)</code>
	 * 
	 * @param node
	 *            The {@link MethodInvocation} of the <code>put</code>method to
	 *            be replaced
	 * @return The created replacement for the <code>put(k,v)</code>
	 *         {@link ExpressionStatement}
	 */
	private ExpressionStatement createPutIfAbsentStatement(MethodInvocation node) {
		AST ast = node.getAST();
		// Only the method name changes; receiver and arguments carry over in order, e.g.
		// cache.put(id, v) becomes cache.putIfAbsent(id, v);.
		SimpleName newName = ast.newSimpleName("putIfAbsent"); //$NON-NLS-1$
		List<Expression> arguments = node.arguments();
		// At least two arguments are required, since with fewer the call get(1) throws
		// IndexOutOfBoundsException. Any arguments past the second are not carried over.
		Expression rewritedKey = (Expression) ASTNode.copySubtree(ast, arguments.get(0));
		Expression rewritedValue = (Expression) ASTNode.copySubtree(ast, arguments.get(1));
		MethodInvocation newMethodInvocation = AstNodeFactory.createMethodInvocation(node.getAST(),
				(Expression) ASTNode.copySubtree(ast, node.getExpression()),
				newName, Arrays.asList(rewritedKey, rewritedValue));
		// Wrapping the call in an expression statement makes the preview print as a full statement
		// with a trailing semicolon.
		return AstNodeFactory.createExpressionStatement(node.getAST(), newMethodInvocation);
	}

}
