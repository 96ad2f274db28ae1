/*
 * No-op default hook for a method invocation; implementers override it when they need it.
 */
package eu.zaldevex.core;

import org.eclipse.jdt.core.dom.MethodInvocation;

public interface MethodInvocationListener {
  default public void visitMethodInvocation(MethodInvocation methodInvocation) {
  }
}
