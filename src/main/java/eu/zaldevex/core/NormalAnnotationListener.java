/*
 * No-op default hook for a normal annotation; implementers override it when they need it.
 */
package eu.zaldevex.core;

import org.eclipse.jdt.core.dom.NormalAnnotation;

public interface NormalAnnotationListener {

  default public void visitNormalAnnotation(NormalAnnotation node) {
  }

}
