/*
 * No-op default hook that takes a parameter, its method declaration and an int;
 * RemoveUnusedParameterResolver uses that int as an index into the method's parameters.
 */
package eu.zaldevex.core;

import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;

public interface RemovableParameterVisitor {
  default public void visitRemovableParameter(SingleVariableDeclaration parameter,
                                              MethodDeclaration methodDeclaration,
                                              int index) {
  }
}
