/*
 * No-op default hook for a single modifier; overriding it is optional.
 */
package eu.zaldevex.core;

import org.eclipse.jdt.core.dom.Modifier;

public interface ModifierVisitor {
  default public void visitModifier(Modifier node) {
  }
}
