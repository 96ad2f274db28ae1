/*
 * Collects references, inside an anonymous class, to fields whose declaring class name
 * AnnotationMatcher.matchesAnyType accepts for the anonymous type's binding. Create it with the
 * anonymous declaration, let it visit the subtree, then read the two streams. Field names used
 * bare or as a qualifier go into one list. For `this.field` accesses, only the ThisExpression
 * qualifier is kept, in the other list.
 */
package eu.zaldevex.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.AnonymousClassDeclaration;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.FieldAccess;
import org.eclipse.jdt.core.dom.IBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.QualifiedName;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.ThisExpression;

import eu.zaldevex.rules.api.AnnotationMatcher;

class FieldReferenceCollector extends ASTVisitor {
	
	private final List<SimpleName> fieldNameRefs = new ArrayList<>();
	private final List<ThisExpression> thisExpressions = new ArrayList<>();

	private final ITypeBinding anonymousBinding;
	
	/**
	 * Resolves the anonymous type once, so every visited name is compared against the same
	 * binding.
	 */
	FieldReferenceCollector(AnonymousClassDeclaration anonymousDeclaration) {
		anonymousBinding = anonymousDeclaration.resolveBinding();
	}
	
	@Override
	public boolean visit(SimpleName node) {
		ASTNode parent = node.getParent();
		if (parent == null) {
			return true;
		}
		
		// In a qualified name such as `other.count`, the right-hand name belongs to the
		// qualifier's type and is skipped; the qualifier name itself still goes through the checks
		// below.
		if (parent.getNodeType() == ASTNode.QUALIFIED_NAME && node == ((QualifiedName) parent).getName()) {
			return true;
		}
		
		// Unresolvable names and names of types, methods or packages stop here, and local
		// variables and parameters stop at the isField check.
		IBinding simpleBinding = node.resolveBinding();
		if (simpleBinding == null) {
			return true;
		}
		
		if (simpleBinding.getKind() != IBinding.VARIABLE) {
			return true;
		}
		
		IVariableBinding variableBinding = (IVariableBinding) simpleBinding;
		
		if (!variableBinding.isField()) {
			return true;
		}
		
		ITypeBinding fieldDeclaringInner = variableBinding.getDeclaringClass();
		// The length of an array has no declaring class.
		if (fieldDeclaringInner == null) {
			return true;
		}
		String declaringClassName = fieldDeclaringInner.getQualifiedName();
		// A field seen through a parameterization such as Box<String> would give a qualified name
		// with type arguments, so the erased name is compared instead.
		if(fieldDeclaringInner.isParameterizedType()) {
			// in case the inner class is generic
			declaringClassName = fieldDeclaringInner.getErasure()
				.getQualifiedName();
		}
		if(!AnnotationMatcher.matchesAnyType(anonymousBinding, Collections.singletonList(declaringClassName))) {
			return true;
		}
		
		// A field access with any qualifier other than `this` is recorded in neither list.
		if (parent.getNodeType() == ASTNode.FIELD_ACCESS) {
			Expression qualifier = ((FieldAccess) parent).getExpression();
			if (qualifier.getNodeType() == ASTNode.THIS_EXPRESSION) {
				thisExpressions.add((ThisExpression) qualifier);
			}
		} else {
			fieldNameRefs.add(node);
		}
		return true;
	}
	
	/**
	 * Each call returns a new stream over the current list, so it reflects only what has been
	 * visited so far.
	 */
	public Stream<SimpleName> getFieldNameRefs() {
		return fieldNameRefs.stream();
	}
	
	public Stream<ThisExpression> getThisExpressions() {
		return thisExpressions.stream();
	}
}
