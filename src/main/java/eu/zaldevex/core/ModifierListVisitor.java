/*
 * No-op default hook that takes a whole list of modifiers in a single call.
 */
package eu.zaldevex.core;

import java.util.List;

import org.eclipse.jdt.core.dom.Modifier;

public interface ModifierListVisitor {
  default public void visitModifiers(List<Modifier> modifiers) {
  }
}
