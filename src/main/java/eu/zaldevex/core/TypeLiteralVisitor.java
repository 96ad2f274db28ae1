/*
 * No-op default hook for a type literal; implementers override it only when needed.
 */
package eu.zaldevex.core;

import org.eclipse.jdt.core.dom.TypeLiteral;

public interface TypeLiteralVisitor {
  default public void visitTypeLiteral(TypeLiteral typeLiteral) {
  }
}
