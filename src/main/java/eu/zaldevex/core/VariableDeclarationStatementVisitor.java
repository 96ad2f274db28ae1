/*
 * No-op default hook for a variable declaration statement; overriding it is optional for
 * implementers.
 */
package eu.zaldevex.core;

import org.eclipse.jdt.core.dom.VariableDeclarationStatement;

public interface VariableDeclarationStatementVisitor {
  default public void visitVariableDeclarationStatement(VariableDeclarationStatement statement) {
  }
}
