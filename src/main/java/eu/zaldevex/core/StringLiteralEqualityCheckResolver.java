/*
 * Lets the inherited string-literal equality analysis run only on literals the predicate accepts.
 * For each literal and other operand passed to reportFix, it emits a marker whose preview is a
 * freshly built literal.equals(other) call. Name and message come from localized Messages, while
 * the weight comes from the rule descriptor fetched once in the constructor. The preview is
 * assembled from copies, so the analysed tree is left untouched.
 */
package eu.zaldevex.core;

import eu.zaldevex.i18n.Messages;

import java.util.function.Predicate;

import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.StringLiteral;

import eu.zaldevex.rules.api.ReportBuilder;
import eu.zaldevex.rules.api.Resolvable;
import eu.zaldevex.rules.api.RuleDescriptor;

/**
 * 
 * Reports the fixes found by {@link AbstractStringLiteralEqualityVisitor} for
 * nodes accepted by the given predicate.
 * 
 *
 */
public class StringLiteralEqualityCheckResolver extends AbstractStringLiteralEqualityVisitor implements Resolvable {

	public static final String RESOLVER_NAME = "StringLiteralEqualityCheckResolver"; //$NON-NLS-1$
	private Predicate<ASTNode> predicate;
	private RuleDescriptor rule;

	public StringLiteralEqualityCheckResolver(Predicate<ASTNode> predicate) {
		this.predicate = predicate;
		this.rule = RuleDescriptorFactory.findByRuleId("StringLiteralEqualityCheck"); //$NON-NLS-1$
	}

	@Override
	public RuleDescriptor getRuleDescriptor() {
		return rule;
	}

	@Override
	public boolean visit(StringLiteral stringLiteral) {
		if (predicate.test(stringLiteral)) {
			return super.visit(stringLiteral);
		}
		// A rejected literal is neither checked nor descended into.
		return false;
	}

	@Override
	public void reportFix(StringLiteral stringLiteral, Expression otherArgument) {

		MethodInvocation newEqualsInvocation = createEqualsInvocation(otherArgument, stringLiteral);
		int weight = rule.getWeight();
		int startPosition = stringLiteral.getStartPosition();
		int length = stringLiteral.getLength();
		CompilationUnit cu = getCompilationUnit();
		int lineNumber = cu.getLineNumber(stringLiteral.getStartPosition());

		IJavaElement javaElement = cu.getJavaElement();
		addMarkerEvent(new ReportBuilder().withResolverName(StringLiteralEqualityCheckResolver.RESOLVER_NAME)
			.withName(Messages.StringLiteralEqualityCheckResolver_name)
			.withMessage(Messages.StringLiteralEqualityCheckResolver_message)
			.withJavaElement(javaElement)
			.withHighlightLength(0)
			.withOffset(startPosition)
			.withCodePreview(newEqualsInvocation.toString())
			.withLength(length)
			.withWeight(weight)
			.withLineNumber(lineNumber)
			.build());

	}

	/**
	 * Puts the literal in the receiver position so that otherArgument becomes the single argument;
	 * for example, the literal "abc" and a variable s give "abc".equals(s). Both parts are copied
	 * with copySubtree because a node already attached to a tree cannot be given a second parent.
	 */
	private MethodInvocation createEqualsInvocation(Expression otherArgument, StringLiteral stringLiteral) {
		AST ast = otherArgument.getAST();
		MethodInvocation newEqualsInvocation = ast.newMethodInvocation();
		newEqualsInvocation.setName(ast.newSimpleName("equals")); //$NON-NLS-1$
		newEqualsInvocation
			.setExpression((Expression) ASTNode.copySubtree(ast, stringLiteral));
		newEqualsInvocation.arguments()
			.add((Expression) ASTNode.copySubtree(ast, otherArgument));
		return newEqualsInvocation;
	}

}
