/*
 * No-op default hook that takes an infix expression and also gets its left and right operands as
 * separate arguments.
 */
package eu.zaldevex.core;

import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.InfixExpression;

public interface InfixExpressionVisitor {
  default public void visitInfixExpressionOperands(Expression leftOperand,
                                                   InfixExpression node,
                                                   Expression rightOperand) {
  }
}
