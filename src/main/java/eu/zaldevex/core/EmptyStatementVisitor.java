/*
 * No-op default hook for an empty statement; implementers override it only when they need it.
 */
package eu.zaldevex.core;

import org.eclipse.jdt.core.dom.EmptyStatement;

public interface EmptyStatementVisitor {
  default public void visitEmptyStatement(EmptyStatement node) {
  }
}
