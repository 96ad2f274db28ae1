/*
 * No-op default hook for a lambda expression; overriding it is optional.
 */
package eu.zaldevex.core;

import org.eclipse.jdt.core.dom.LambdaExpression;

public interface LambdaExpressionVisitor {
  default public void visitLambdaExpression(LambdaExpression lambdaExpression) {
  }
}
