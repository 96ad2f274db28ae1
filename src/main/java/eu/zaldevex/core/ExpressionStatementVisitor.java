/*
 * No-op default hook for an expression statement; overriding it is optional for implementers.
 */
package eu.zaldevex.core;

import org.eclipse.jdt.core.dom.ExpressionStatement;

public interface ExpressionStatementVisitor {
  default public void visitExpressionStatement(ExpressionStatement node) {
  }
}
