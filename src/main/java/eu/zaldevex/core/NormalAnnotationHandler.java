/*
 * No-op default hook for a normal annotation; overriding it is optional.
 */
package eu.zaldevex.core;

import org.eclipse.jdt.core.dom.NormalAnnotation;

public interface NormalAnnotationHandler {
  default public void visitNormalAnnotation(NormalAnnotation node) {
  }
}
