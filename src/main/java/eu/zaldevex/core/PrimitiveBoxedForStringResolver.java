package eu.zaldevex.core;

import eu.zaldevex.i18n.Messages;
import eu.zaldevex.rules.api.ReportBuilder;
import eu.zaldevex.rules.api.Resolvable;
import eu.zaldevex.rules.api.RuleDescriptor;

import java.util.function.Predicate;

import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.StringLiteral;

/**
 * This resolver replace the <code>new Object(args).toString()</code> to
 * <code>Object.toString(args)</code>.
 */
public class PrimitiveBoxedForStringResolver extends SimplifyToStringCalls implements Resolvable {

	public static final String RESOLVER_NAME = "PrimitiveBoxedForStringResolver"; //$NON-NLS-1$
	private Predicate<ASTNode> filter;
	private RuleDescriptor rule;

	public PrimitiveBoxedForStringResolver(Predicate<ASTNode> filter) {
		this.filter = filter;
		this.rule = RuleDescriptorFactory.findByRuleId("PrimitiveBoxedForString"); //$NON-NLS-1$
	}

	@Override
	public RuleDescriptor getRuleDescriptor() {
		return rule;
	}

	/**
	 * A rejected invocation returns false, so its subtree is skipped.
	 */
	@Override
	public boolean visit(MethodInvocation node) {
		if (filter.test(node)) {
			return super.visit(node);
		}

		return false;
	}

	/**
	 * String literals pass through the same filter, so onNodeNames may be called with a node that
	 * is not an invocation.
	 */
	@Override
	public boolean visit(StringLiteral node) {
		if (filter.test(node)) {
			return super.visit(node);
		}

		return false;
	}

	/**
	 * Creates and reports an event for a given node
	 * with a {@link MethodInvocation} <code>[Type].toString(args)</code>.
	 * 
	 * @param node
	 *            The {@link ASTNode} for which the event should be created.
	 * @param argument
	 *            Key {@link Expression}
	 * @param methodName
	 *            The {@link SimpleName} of the methodName
	 * @param typeName
	 *            The {@link SimpleName} of the {@link ITypeBinding} the
	 *            <code>.toString(args)</code> is called on
	 */
	@Override
	public void onNodeNames(ASTNode node, Expression argument, SimpleName methodName,
			SimpleName typeName) {

		MethodInvocation replacedNode = createStringValueOfInvocation(argument, methodName,
				typeName);

		// only method invocations get a replacement length
		int replacementLength = 0;
		// A StringLiteral node keeps a length of 0, but its replacement text is still filled in
		// below.
		if (node.getNodeType() == ASTNode.METHOD_INVOCATION) {
			replacementLength = replacedNode.toString().length();
		}

		int severity = rule.getWeight();
		int offset = node.getStartPosition();
		int length = node.getLength();
		CompilationUnit compilationUnit = getCompilationUnit();
		int lineNumber = compilationUnit.getLineNumber(node.getStartPosition());
		IJavaElement element = compilationUnit.getJavaElement();
		addMarkerEvent(new ReportBuilder()
				.withResolverName(RESOLVER_NAME)
				.withName(Messages.PrimitiveBoxedForStringResolver_name)
				.withMessage(Messages.PrimitiveBoxedForStringResolver_message)
				.withJavaElement(element).withHighlightLength(replacementLength)
				.withOffset(offset)
				.withCodePreview(replacedNode.toString())
				.withLength(length)
				.withWeight(severity)
				.withLineNumber(lineNumber)
				.build());
	}

	/**
	 * Creates the replacement for <code>new Object(args).toString()</code> This
	 * results in <code>Object.toString(args)</code>.
	 * 
	 * @param argument
	 *            {@link Expression} of the {@link MethodInvocation}.
	 * @param methodName
	 *            The {@link SimpleName} of the method name of the
	 *            {@link MethodInvocation}.
	 * @param typeName
	 *            The {@link SimpleName} of the {@link ITypeBinding} the
	 *            method <code>.toString()</code> is called on.
	 * @return The replacement of the <code>new Object(args).toString()</code>, which
	 *         results in <code>Object.toString(args)</code>.
	 */
	private MethodInvocation createStringValueOfInvocation(Expression argument, SimpleName methodName,
			SimpleName typeName) {
		// For example, typeName Integer, methodName toString and argument i give
		// Integer.toString(i), 19 characters.
		AST ast = argument.getAST();

		MethodInvocation rewritedMethodInvocation = ast.newMethodInvocation();
		Expression rewritedArgument = (Expression) ASTNode.copySubtree(ast, argument);

		rewritedMethodInvocation.arguments()
			.add(rewritedArgument);
		// New simple names are built from the identifiers, so typeName and methodName stay
		// attached to their own tree.
		rewritedMethodInvocation.setExpression(astRewrite.getAST().newSimpleName(typeName.getIdentifier()));
		rewritedMethodInvocation.setName(ast.newSimpleName(methodName.getIdentifier()));

		return rewritedMethodInvocation;

	}
}
