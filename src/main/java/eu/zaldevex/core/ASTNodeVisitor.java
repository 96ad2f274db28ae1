/*
 * No-op default hook for any AST node; implementers override it only when they need it.
 */
package eu.zaldevex.core;

import org.eclipse.jdt.core.dom.ASTNode;

public interface ASTNodeVisitor {
  default public void visitNode(ASTNode node) {
  }
}
