/*
 * No-op default hook for a type node; overriding it is optional.
 */
package eu.zaldevex.core;

import org.eclipse.jdt.core.dom.Type;

public interface TypeVisitor {
  default public void visitType(Type type) {
  }
}
