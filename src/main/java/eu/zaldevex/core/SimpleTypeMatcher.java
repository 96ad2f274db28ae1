package eu.zaldevex.core;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.SimpleType;

import eu.zaldevex.rules.api.AnnotationMatcher;

/**
 * Simple {@link ASTVisitor} to check whether a {@link SimpleType} with a given
 * <i>qualified</i> type name occurs <b>somewhere</b> within a subtree.
 */
public class SimpleTypeMatcher extends ASTVisitor {
	private final String qualifiedTypeName;
	private boolean found;

	public SimpleTypeMatcher(String qualifiedTypeName) {
		this.qualifiedTypeName = qualifiedTypeName;
	}

	@Override
	public boolean preVisit2(ASTNode node) {
		return !found;
	}

	@Override
	public boolean visit(SimpleType node) {
		// found is overwritten on every visit. Once it is true, preVisit2 stops further visits, so
		// it cannot be reset to false.
		found = AnnotationMatcher.isContentOfType(node.resolveBinding(), qualifiedTypeName);
		return !found;
	}

	public boolean isFound() {
		return found;
	}
}
