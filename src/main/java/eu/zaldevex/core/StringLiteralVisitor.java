/*
 * No-op default hook for a string literal; overriding it is optional.
 */
package eu.zaldevex.core;

import org.eclipse.jdt.core.dom.StringLiteral;

public interface StringLiteralVisitor {
  default public void visitStringLiteral(StringLiteral stringLiteral) {
  }
}
