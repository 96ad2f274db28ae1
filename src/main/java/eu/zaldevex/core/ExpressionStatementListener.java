/*
 * No-op default hook for an expression statement; implementers override it only where they need
 * it.
 */
package eu.zaldevex.core;

import org.eclipse.jdt.core.dom.ExpressionStatement;

public interface ExpressionStatementListener {
  default public void visitExpressionStatement(ExpressionStatement node) {
  }
}
