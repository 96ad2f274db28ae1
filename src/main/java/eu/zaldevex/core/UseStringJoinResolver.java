/*
 * Tests the predicate on the parent of each method invocation before the inherited string-join
 * analysis sees it. For each reported invocation, the class emits a marker whose preview is a
 * String.join call built from copies of the collection expression and the first argument. Offset,
 * length and line come from the reported invocation, and the highlight length is zero.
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

import eu.zaldevex.rules.api.AstNodeFactory;
import eu.zaldevex.rules.api.ReportBuilder;
import eu.zaldevex.rules.api.Resolvable;
import eu.zaldevex.rules.api.RuleDescriptor;

/**
 * 
 * Reports the fixes found by {@link AbstractStringJoinVisitor} for nodes
 * accepted by the given predicate.
 * 
 *
 */
public class UseStringJoinResolver extends AbstractStringJoinVisitor implements Resolvable {

	public static final String RESOLVER_NAME = "UseStringJoinResolver";

	private Predicate<ASTNode> predicate;
	private RuleDescriptor rule;

	public UseStringJoinResolver(Predicate<ASTNode> predicate) {
		this.predicate = predicate;
		this.rule = RuleDescriptorFactory.findByRuleId("UseStringJoin");
	}

	@Override
	public RuleDescriptor getRuleDescriptor() {
		return rule;
	}

	@Override
	public boolean visit(MethodInvocation methodInvocation) {
		// The parent, not the invocation, must pass the predicate, so selecting an enclosing
		// statement or expression enables analysis of its direct child call.
		if (predicate.test(methodInvocation.getParent())) {
			super.visit(methodInvocation);
		}
		return true;
	}

	@Override
	public void reportFix(MethodInvocation node, Expression collectionExpression, List<Expression> arguments) {
		int weight = rule.getWeight();
		MethodInvocation replacingStringJoinInvocation = createStringJoinInvocation(node, collectionExpression,
				arguments);
		int hintLength = 0;
		int startPosition = node.getStartPosition();
		int length = node.getLength();
		CompilationUnit cu = getCompilationUnit();
		int lineNumber = cu.getLineNumber(node.getStartPosition());

		IJavaElement javaElement = cu.getJavaElement();
		addMarkerEvent(new ReportBuilder().withResolverName(UseStringJoinResolver.RESOLVER_NAME)
			.withName(rule.getName())
			.withMessage(rule.getDescription())
			.withJavaElement(javaElement)
			.withHighlightLength(hintLength)
			.withOffset(startPosition)
			.withCodePreview(replacingStringJoinInvocation.toString())
			.withLength(length)
			.withWeight(weight)
			.withLineNumber(lineNumber)
			.build());
	}

	private MethodInvocation createStringJoinInvocation(MethodInvocation node, Expression collectionExpression,
			List<Expression> arguments) {
		AST ast = node.getAST();
		MethodInvocation replacingStringJoinInvocation = AstNodeFactory.createMethodInvocation(ast,
				ast.newSimpleName("String"), ast.newSimpleName("join"));

		Expression delimiter;
		// With no arguments, the delimiter is a freshly created string literal. Otherwise only the
		// first argument is used and any further ones are dropped; for example, a first argument
		// ", " with collection c gives String.join(", ",c).
		if (arguments.isEmpty()) {
			delimiter = ast.newStringLiteral();
		} else {
			delimiter = (Expression) ASTNode.copySubtree(ast, arguments.get(0));
		}
		// Both nodes are copies, so building the preview does not detach them from the analysed
		// tree. The delimiter goes first and the elements second, matching the parameter order of
		// String.join.
		Expression elements = (Expression) ASTNode.copySubtree(ast, collectionExpression);
		List<Expression> replacingArguments = replacingStringJoinInvocation.arguments();
		replacingArguments.add(delimiter);
		replacingArguments.add(elements);
		return replacingStringJoinInvocation;
	}

}
