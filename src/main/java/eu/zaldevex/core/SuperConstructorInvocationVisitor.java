/*
 * No-op default hook for a super constructor invocation; implementers override it when they need
 * it.
 */
package eu.zaldevex.core;

import org.eclipse.jdt.core.dom.SuperConstructorInvocation;

public interface SuperConstructorInvocationVisitor {
  default public void visitSuperConstructorInvocation(SuperConstructorInvocation node) {
  }
}
