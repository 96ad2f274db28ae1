/*
 * No-op default hook that takes a class instance creation and a separate expression; implementers
 * override it only when they need it.
 */
package eu.zaldevex.core;

import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.Expression;

public interface ClassInstanceCreationVisitor {
  default public void visitClassInstanceCreationWithExpression(ClassInstanceCreation node, Expression expression) {
  }
}
