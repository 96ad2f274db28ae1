/*
 * No-op default hook for a method invocation; implementers override it only when needed.
 */
package eu.zaldevex.core;

import org.eclipse.jdt.core.dom.MethodInvocation;

public interface MethodInvocationChecker2 {
  default public void visitMethodInvocation(MethodInvocation methodInvocation) {
  }
}
