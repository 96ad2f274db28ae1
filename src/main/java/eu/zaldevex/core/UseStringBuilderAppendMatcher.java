/*
 * Rewrites sb.append(x + y + ...) on a StringBuilder, where the argument is a String
 * concatenation, into one append call per operand. visit checks the call and its argument, and
 * collect flattens nested String concatenations into an ordered operand list. The original
 * invocation is reused as the start of the chain, with its argument replaced by the first operand.
 */
package eu.zaldevex.core;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.InfixExpression;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.NumberLiteral;
import org.eclipse.jdt.core.dom.StringLiteral;

import eu.zaldevex.rules.api.AbstractASTRuleVisitor;
import eu.zaldevex.rules.api.AnnotationMatcher;
import eu.zaldevex.rules.api.AstNodeFactory;

/**
 * Splits a concatenation passed to {@code StringBuilder.append} into chained
 * appends, e.g. {@code sb.append("a" + b + c)} becomes
 * {@code sb.append("a").append(b).append(c)}.
 */
public class UseStringBuilderAppendMatcher extends AbstractASTRuleVisitor {

	private static final String STRING = "java.lang.String"; //$NON-NLS-1$

	@Override
	public boolean visit(MethodInvocation invocation) {
		if (!"append".equals(invocation.getName() //$NON-NLS-1$
			.getIdentifier()) || invocation.getExpression() == null
				|| invocation.arguments()
					.size() != 1
				|| !AnnotationMatcher.isContentOfType(invocation.getExpression()
					.resolveTypeBinding(), "java.lang.StringBuilder") //$NON-NLS-1$
				|| !(invocation.arguments()
					.get(0) instanceof InfixExpression concatenation)
				|| concatenation.getOperator() != InfixExpression.Operator.PLUS
				|| !AnnotationMatcher.isContentOfType(concatenation.resolveTypeBinding(), STRING)) {
			return true;
		}
		List<Expression> operands = new ArrayList<>();
		collect(concatenation, operands);
		// If neither of the first two operands is a String, Java adds them numerically first: 1 +
		// 2 + "x" gives "3x", while separate appends would give "12x". A concatenation of literals
		// only is a constant and is left as it is.
		if (!isString(operands.get(0)) && !isString(operands.get(1)) || operands.stream()
			.allMatch(operand -> operand instanceof StringLiteral || operand instanceof NumberLiteral)) {
			return true;
		}
		AST ast = invocation.getAST();
		// The moved invocation becomes sb.append(first), and each later operand wraps the chain in
		// another append. So "a" + b + c ends as sb.append("a").append(b).append(c).
		Expression chain = (Expression) astRewrite.createMoveTarget(invocation);
		astRewrite.replace(concatenation, astRewrite.createMoveTarget(operands.get(0)), null);
		for (Expression operand : operands.subList(1, operands.size())) {
			chain = AstNodeFactory.createMethodInvocation(ast, chain, ast.newSimpleName("append"), //$NON-NLS-1$
					(Expression) astRewrite.createMoveTarget(operand));
		}
		astRewrite.replace(invocation, chain, null);
		onRewrite();
		return true;
	}

	private static boolean isString(Expression operand) {
		return AnnotationMatcher.isContentOfType(operand.resolveTypeBinding(), STRING);
	}

	private static void collect(InfixExpression concatenation, List<Expression> operands) {
		List<Expression> all = new ArrayList<>();
		all.add(concatenation.getLeftOperand());
		all.add(concatenation.getRightOperand());
		for (Object extended : concatenation.extendedOperands()) {
			all.add((Expression) extended);
		}
		for (Expression operand : all) {
			ITypeBinding type = operand.resolveTypeBinding();
			// Only a nested String concatenation is flattened; in "a" + (b + c) with int b and c,
			// b + c stays one operand, so its sum is kept.
			if (operand instanceof InfixExpression infix && infix.getOperator() == InfixExpression.Operator.PLUS
					&& AnnotationMatcher.isContentOfType(type, STRING)) {
				collect(infix, operands);
			} else {
				operands.add(operand);
			}
		}
	}
}
