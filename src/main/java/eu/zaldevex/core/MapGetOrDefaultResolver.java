/*
 * Reports Map get calls that the parent rewriter recognises as candidates for getOrDefault, and
 * previews the replacement call receiver.getOrDefault(key, default). The filter only decides
 * whether the inherited check runs for an invocation. The hook builds the preview from copies of
 * the receiver, key and default value, and the marker spans the original invocation.
 */
package eu.zaldevex.core;

import java.util.List;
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

public class MapGetOrDefaultResolver extends MapGetOrDefaultRewriter implements Resolvable {

	public static final String RESOLVER_NAME = "MapGetOrDefaultResolver"; //$NON-NLS-1$
	private Predicate<ASTNode> filter;
	private RuleDescriptor rule;

	public MapGetOrDefaultResolver(Predicate<ASTNode> filter) {
		this.filter = filter;
		this.rule = RuleDescriptorFactory.findByRuleId("MapGetOrDefault"); //$NON-NLS-1$
	}

	@Override
	public RuleDescriptor getRuleDescriptor() {
		return rule;
	}

	@Override
	public boolean visit(MethodInvocation node) {
		if (filter.test(node)) {
			super.visit(node);
		}
		// Always returning true keeps traversal going into receivers and arguments, so nested
		// invocations are checked even when this one is filtered out.
		return true;
	}

	@Override
	public void replaceWithGetOrDefault(MethodInvocation node, Expression key,
			Expression defaultValue) {

		AST ast = node.getAST();
		MethodInvocation replaceNode = ast.newMethodInvocation();

		// Copying a null receiver yields null, so a call without a receiver gives an unqualified
		// getOrDefault(...) preview.
		replaceNode.setExpression((Expression) ASTNode.copySubtree(ast, node.getExpression()));
		replaceNode.setName(ast.newSimpleName("getOrDefault"));//$NON-NLS-1$
		
		Expression rewritedKey = (Expression) ASTNode.copySubtree(ast, key);
		Expression rewritedDefault = (Expression) ASTNode.copySubtree(ast, defaultValue);
		// This is the new node's live argument list. Order matters: key first and default second,
		// matching getOrDefault(key, defaultValue).
		List<Expression> parameters = replaceNode.arguments();
		parameters.add(rewritedKey);
		parameters.add(rewritedDefault);
		
		int severity = rule.getWeight();
		// The highlight length is the printed length of the replacement call, while offset and
		// length below mark the original invocation.
		int replacementLength = replaceNode.toString()
			.length();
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
				.withCodePreview(replaceNode.toString())
				.withLength(length)
				.withWeight(severity)
				.withLineNumber(lineNumber)
				.build());
	}
}
