/*
 * No-op default hook for a method invocation; overriding it is optional for implementers.
 */
package eu.zaldevex.core;

import org.eclipse.jdt.core.dom.MethodInvocation;

public interface MethodInvocationVisitor2 {
  default public void visitMethodInvocation(MethodInvocation methodInvocation) {
  }
}
