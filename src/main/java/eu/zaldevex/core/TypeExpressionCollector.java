/*
 * Collects, in visit order, the variable names and instance creations whose resolved type matches
 * one of TypeNameRegistry.MATCHED_TYPE_NAMES; callers run it through accept and then read
 * getExpressions.
 */
package eu.zaldevex.core;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.IBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.SimpleName;

class TypeExpressionCollector extends ASTVisitor {

	private List<Expression> expressions = new ArrayList<>();

	public boolean visit(SimpleName node) {
		IBinding binding = node.resolveBinding();
		// Names of types or methods, and unresolved names, are skipped; only names bound to
		// variables count.
		if (binding != null && IBinding.VARIABLE == binding.getKind()) {
			addIfMatches(node.resolveTypeBinding(), node);
		}
		return true;
	}

	public boolean visit(ClassInstanceCreation node) {
		addIfMatches(node.resolveTypeBinding(), node);
		return true;
	}

	private void addIfMatches(ITypeBinding typeBinding, Expression expression) {
		if (typeBinding != null && (eu.zaldevex.rules.api.AnnotationMatcher.matchesAnyType(typeBinding, TypeNameRegistry.MATCHED_TYPE_NAMES)
				|| eu.zaldevex.rules.api.AnnotationMatcher.matchesAnyType(typeBinding, TypeNameRegistry.MATCHED_TYPE_NAMES))) {
			expressions.add(expression);
		}
	}
	
	/**
	 * Returns the internal list itself, not a copy, so later visits add to a list a caller may
	 * already hold.
	 */
	public List<Expression> getExpressions() {
		return this.expressions;
	}

}
