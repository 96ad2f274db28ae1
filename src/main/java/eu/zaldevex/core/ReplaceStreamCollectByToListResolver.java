/*
 * Reports a method invocation that sits as an argument of another invocation when the filter
 * accepts the outer call's name, under the ReplaceStreamCollectByToList rule. visit finds the
 * outer call, tests its name node and runs the inherited visit on the inner invocation.
 * visitMethodInvocation, which overrides a base-class hook, builds the report for the invocation
 * it is given, using a freshly built toList call as the preview.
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
import org.eclipse.jdt.core.dom.SimpleName;

import eu.zaldevex.rules.api.NodeUtils;
import eu.zaldevex.rules.api.ReportBuilder;
import eu.zaldevex.rules.api.Resolvable;
import eu.zaldevex.rules.api.RuleDescriptor;

public class ReplaceStreamCollectByToListResolver extends CollectToListRewriter implements Resolvable {

	public static final String RESOLVER_NAME = "ReplaceStreamCollectByToListResolver"; //$NON-NLS-1$

	private Predicate<ASTNode> filter;
	private RuleDescriptor rule;

	public ReplaceStreamCollectByToListResolver(Predicate<ASTNode> filter) {
		this.filter = filter;
		this.rule = RuleDescriptorFactory.findByRuleId("ReplaceStreamCollectByToList"); //$NON-NLS-1$
	}

	@Override
	public RuleDescriptor getRuleDescriptor() {
		return rule;
	}

	@Override
	public boolean visit(MethodInvocation methodInvocation) {

		// Only invocations in an argument slot qualify. The descriptor belongs to
		// MethodInvocation, so after this check the parent cast below cannot fail.
		if (methodInvocation.getLocationInParent() != MethodInvocation.ARGUMENTS_PROPERTY) {
			return true;
		}

		MethodInvocation parentCall = (MethodInvocation) methodInvocation.getParent();
		// The filter sees the outer call's name node, such as collect in
		// stream.collect(Collectors.toList()).
		SimpleName collectName = parentCall.getName();

		if (filter.test(collectName)) {
			super.visit(methodInvocation);
		}
		return true;
	}

	@Override
	public void visitMethodInvocation(MethodInvocation node) {
		AST ast = node.getAST();
		// Built only for its preview text. It has no receiver or arguments, so the preview reads
		// toList().
		MethodInvocation newToList = ast.newMethodInvocation();
		newToList.setName(ast.newSimpleName("toList")); //$NON-NLS-1$
		List<Expression> arguments = NodeUtils.convertToTypedList(node.arguments(), Expression.class);
		SimpleName name = node.getName();
		Expression firstArgument = arguments.get(0);

		int weight = rule.getWeight();
		int highlightLength = 0;
		// If the node is stream.collect(Collectors.toList()) at offset 10 with length 35, the name
		// starts at 17. The span is then 10 + 35 - 17 = 28 characters, which is exactly
		// collect(Collectors.toList()).
		int startPosition = name.getStartPosition();
		// spans from the method name up to the closing parenthesis of the collect call
		int length = node.getStartPosition() + node.getLength() - name.getStartPosition();

		CompilationUnit cu = this.getCompilationUnit();
		// Taken from the name's offset, so in a chain broken over lines the reported line is the
		// one holding the method name.
		int lineNumber = cu.getLineNumber(startPosition);

		IJavaElement javaElement = cu.getJavaElement();

		addMarkerEvent(new ReportBuilder().withResolverName(RESOLVER_NAME)
			.withName(rule.getName())
			.withMessage(rule.getDescription())
			.withJavaElement(javaElement)
			.withHighlightLength(highlightLength)
			.withOffset(startPosition)
			.withCodePreview(newToList.toString())
			.withLength(length)
			.withWeight(weight)
			.withLineNumber(lineNumber)
			.build());
	}
}
