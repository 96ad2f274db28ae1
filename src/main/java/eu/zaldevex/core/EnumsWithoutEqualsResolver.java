/*
 * Turns comparisons reported by an inherited check into marker events whose preview is an infix
 * expression built from the two compared operands and the operator supplied with the report. The
 * name and message come from Messages, not from the rule descriptor, which supplies only the
 * weight. The visit override lets an invocation through when either it or its parent passes the
 * predicate.
 */
package eu.zaldevex.core;

import eu.zaldevex.i18n.Messages;

import java.util.function.Predicate;

import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.InfixExpression;
import org.eclipse.jdt.core.dom.MethodInvocation;

import eu.zaldevex.rules.api.AstNodeFactory;
import eu.zaldevex.rules.api.ReportBuilder;
import eu.zaldevex.rules.api.Resolvable;
import eu.zaldevex.rules.api.RuleDescriptor;

/**
 * Reports comparisons that can be written with an infix operator, using the
 * built infix expression as the replacement.
 * 
 * <p>
 * An example: <code>
 * {@code
 * 	private boolean compareSign(Sign one, Sign other) {
 * 		return one.equals(other);
 * 	}
 * }
 * </code><br>
 * <p>
 * would be convert to:
 * <p>
 * <code>
 * {@code 
 * 	private boolean compareSign(Sign one, Sign other) {
 *		return one == other;
 * 	}
 * }
 * </code>
 * 
 */

public class EnumsWithoutEqualsResolver extends AbstractEnumVisitor implements Resolvable {

	public static final String RESOLVER_NAME = "EnumsWithoutEqualsResolver"; //$NON-NLS-1$

	private Predicate<ASTNode> filter;
	private RuleDescriptor rule;

	public EnumsWithoutEqualsResolver(Predicate<ASTNode> filter) {
		this.filter = filter;
		this.rule = RuleDescriptorFactory.findByRuleId("EnumsWithoutEquals"); //$NON-NLS-1$
	}
	
	@Override
	public RuleDescriptor getRuleDescriptor() {
		return rule;
	}

	@Override
	public boolean visit(MethodInvocation node) {
		// An invocation is checked when it or its parent passes the filter, so a call directly
		// under an accepted node is still handled; when neither passes, false is returned and the
		// whole subtree is skipped.
		if(!this.filter.test(node) && !this.filter.test(node.getParent())) {
			return false;
		} else { 
			// The superclass result then decides whether the children are visited.
			return super.visit(node);
		}
	}
	
	@Override
	public void reportEnumEquals(Expression node, Expression expression, Expression otherExpression,
			InfixExpression.Operator operator) {
		// The replacement is built from copies, so for one.equals(other) with operator == the
		// preview reads one == other and the visited tree is left untouched.
		Expression replacement = this.buildComparison(expression, otherExpression, operator);
		// Highlight length is the character count of the preview; for one == other that is 12.
		int replacementLength = replacement.toString().length();
		int weight = this.rule.getWeight();
		// Offset and length cover node, the whole reported expression, not just the two operands.
		int offset = node.getStartPosition();
		int length = node.getLength();
		CompilationUnit compilationUnit = getCompilationUnit();
		int lineNumber = compilationUnit.getLineNumber(node.getStartPosition());
		IJavaElement javaElement = compilationUnit.getJavaElement();
		addMarkerEvent(new ReportBuilder()
				.withResolverName("EnumsWithoutEqualsResolver")
				.withName(Messages.EnumsWithoutEqualsResolver_name)
				.withMessage(Messages.EnumsWithoutEqualsResolver_message)
				.withJavaElement(javaElement)
				.withHighlightLength(replacementLength)
				.withOffset(offset)
				.withCodePreview(replacement.toString())
				.withLength(length)
				.withWeight(weight)
				.withLineNumber(lineNumber)
				.build());

	}

	/**
	 * Both operands are copied into the left operand's AST because each may already have a parent;
	 * building the infix node itself is left to AstNodeFactory.
	 */
	private Expression buildComparison(Expression leftOperand, Expression rightOperand,
			InfixExpression.Operator operator) {
		AST ast = leftOperand.getAST();
		return AstNodeFactory.createInfixExpression(ast, operator,
				(Expression) ASTNode.copySubtree(ast, leftOperand),
				(Expression) ASTNode.copySubtree(ast, rightOperand));
	}
}
