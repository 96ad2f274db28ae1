/*
 * No-op default hook for a normal annotation; implementers override it only when needed.
 */
package eu.zaldevex.core;

import org.eclipse.jdt.core.dom.NormalAnnotation;

public interface NormalAnnotationVisitor {
  default public void visitNormalAnnotation(NormalAnnotation node) {
  }
}
