/*
 * No-op default hook for a prefix expression; overriding it is optional.
 */
package eu.zaldevex.core;

import org.eclipse.jdt.core.dom.PrefixExpression;

public interface PrefixExpressionVisitor {
  default public void visitPrefixExpression(PrefixExpression node) {
  }
}
