/*
 * Filters method invocations through a predicate and passes accepted ones to the inherited
 * invocation analysis, whose findings arrive through the overridden reportIssue. Each finding
 * becomes a marker event that uses the rule descriptor for name, message and weight. It also
 * carries a code preview, which is a new invocation built from the given receiver name, method
 * name and copied arguments. The analyzed source tree is never modified; only detached preview
 * nodes are created.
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

public class CollectionsFactoryMethodsResolver extends AbstractMethodInvocationRule implements Resolvable {

	public static final String RESOLVER_NAME = "CollectionsFactoryMethodsResolver"; //$NON-NLS-1$

	/**
	 * Decides which invocations reach the inherited analysis; set once in the constructor.
	 */
	private Predicate<ASTNode> predicate;

	private RuleDescriptor descriptor;

	public CollectionsFactoryMethodsResolver(Predicate<ASTNode> predicate) {
		this.predicate = predicate;
		// Looked up once, so every marker from this instance shares the same name, description and
		// weight.
		this.descriptor = RuleDescriptorFactory.findByRuleId("CollectionsFactoryMethods"); //$NON-NLS-1$
	}

	@Override
	public RuleDescriptor getRuleDescriptor() {
		return descriptor;
	}

	@Override
	public boolean visit(MethodInvocation methodInvocation) {
		if (predicate.test(methodInvocation)) {
			super.visit(methodInvocation);
		}
		// Returning true whatever the test gives keeps the traversal going, so invocations nested
		// in arguments or receivers are tested on their own.
		return true;
	}

	@Override
	public void reportIssue(MethodInvocation methodInvocation, String expressionName, String methodName,
			List<Expression> arguments) {

		int weight = descriptor.getWeight();
		// No highlight range is sent; the marker is positioned only by offset and length.
		int highlightLength = 0;
		int startPosition = methodInvocation.getStartPosition();
		int length = methodInvocation.getLength();
		CompilationUnit compilationUnit = getCompilationUnit();
		int line = compilationUnit.getLineNumber(methodInvocation.getStartPosition());
		IJavaElement compilationUnitElement = compilationUnit.getJavaElement();

		// The preview is a detached node, so the analyzed tree stays unchanged.
		ASTNode astNode = this.createInvocation(methodInvocation, expressionName, methodName, arguments);

		addMarkerEvent(new ReportBuilder().withResolverName(RESOLVER_NAME)
			.withName(descriptor.getName())
			.withMessage(descriptor.getDescription())
			.withJavaElement(compilationUnitElement)
			.withHighlightLength(highlightLength)
			.withOffset(startPosition)
			.withCodePreview(astNode.toString())
			.withLength(length)
			.withWeight(weight)
			.withLineNumber(line)
			.build());
	}

	private ASTNode createInvocation(MethodInvocation methodInvocation, String expressionName, String methodName,
			List<Expression> arguments) {
		AST ast = methodInvocation.getAST();
		MethodInvocation newMethodInvocation = ast.newMethodInvocation();
		newMethodInvocation.setName(ast.newSimpleName(methodName));
		// newSimpleName accepts only a single identifier, so expressionName must not be a
		// qualified name. For example, receiver List, method of and arguments a and b give a
		// preview reading List.of(a, b).
		newMethodInvocation.setExpression(ast.newSimpleName(expressionName));

		@SuppressWarnings("unchecked")
		List<Expression> newArguments = newMethodInvocation.arguments();

		for (Expression argument : arguments) {
			// Each argument is copied because a node that already has a parent cannot be added to
			// another list, and the originals must stay in the source tree.
			Expression copy = (Expression) ASTNode.copySubtree(ast, argument);
			newArguments.add(copy);
		}

		return newMethodInvocation;
	}
}
