/*
 * No-op default hook that takes two AST nodes together; implementers override it only when needed.
 */
package eu.zaldevex.core;

import org.eclipse.jdt.core.dom.ASTNode;

public interface NodePairVisitor {
  default public void visitNodePair(ASTNode firstNode, ASTNode secondNode) {
  }
}
