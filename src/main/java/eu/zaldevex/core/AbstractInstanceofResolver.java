package eu.zaldevex.core;

import org.eclipse.jdt.core.dom.ASTMatcher;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.InfixExpression;
import org.eclipse.jdt.core.dom.InstanceofExpression;
import org.eclipse.jdt.core.dom.NullLiteral;

import eu.zaldevex.rules.api.AbstractASTRuleVisitor;

/**
 * Removes the null check before an instanceof of the same expression:
 * {@code x != null && x instanceof Foo} becomes {@code x instanceof Foo}.
 */
public abstract class AbstractInstanceofResolver extends AbstractASTRuleVisitor {

	/**
	 * Replaces the {@code &&} that holds the null check and this instanceof with
	 * the instanceof.
	 */
	@Override
	public boolean visit(InstanceofExpression node) {
		if (node.getLocationInParent() != InfixExpression.RIGHT_OPERAND_PROPERTY) {
			return true;
		}
		InfixExpression infix = (InfixExpression) node.getParent();
		if (infix.getOperator() != InfixExpression.Operator.CONDITIONAL_AND || infix.hasExtendedOperands()
				|| !(infix.getLeftOperand() instanceof InfixExpression nullCheck)
				|| nullCheck.getOperator() != InfixExpression.Operator.NOT_EQUALS || nullCheck.hasExtendedOperands()) {
			return true;
		}
		Expression checked = null;
		if (nullCheck.getRightOperand() instanceof NullLiteral) {
			checked = nullCheck.getLeftOperand();
		} else if (nullCheck.getLeftOperand() instanceof NullLiteral) {
			checked = nullCheck.getRightOperand();
		}
		if (checked == null || !checked.subtreeMatch(new ASTMatcher(), node.getLeftOperand())) {
			return true;
		}
		astRewrite.replace(infix, astRewrite.createMoveTarget(node), null);
		onRewrite();
		resolve(nullCheck, infix, node);
		return true;
	}

	/**
	 * Called after {@code oldInfix} was replaced with {@code instanceofExpression};
	 * {@code operand} is the removed null check.
	 */
	public void resolve(Expression operand, InfixExpression oldInfix, Expression instanceofExpression) {
		/* The default behaviour is to consume the event. */
	}
}
