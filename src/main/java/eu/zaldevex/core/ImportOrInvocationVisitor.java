/*
 * Two independent no-op default hooks, one for import declarations and one for method invocations;
 * implementers override either one or both.
 */
package eu.zaldevex.core;

import org.eclipse.jdt.core.dom.ImportDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;

public interface ImportOrInvocationVisitor {
  default public void visitImportDeclaration(ImportDeclaration importDeclaration) {
  }

  default public void visitMethodInvocation(MethodInvocation methodInvocation) {
  }
}
