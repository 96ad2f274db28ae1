/*
 * No-op default hook for a variable declaration statement; implementers override it when they need
 * it.
 */
package eu.zaldevex.core;

import org.eclipse.jdt.core.dom.VariableDeclarationStatement;

public interface VariableDeclarationStatementListener {

  default public void visitVariableDeclarationStatement(VariableDeclarationStatement statement) {
  }

}
