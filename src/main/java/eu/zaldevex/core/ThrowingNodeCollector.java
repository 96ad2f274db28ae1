/*
 * Walks a subtree and gathers nodes that may raise a given exception type: constructor and method
 * calls whose declared throws list matches it, and thrown expressions whose type matches. Matching
 * compares the type's qualified name using both matcher checks. Every visit returns true, so
 * nested nodes are collected too, in visit order, into one list the caller reads afterwards;
 * reusing an instance keeps earlier results.
 */
package eu.zaldevex.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.ThrowStatement;

import eu.zaldevex.rules.api.AnnotationMatcher;

public class ThrowingNodeCollector extends ASTVisitor {

	/**
	 * Only this type's qualified name is compared, never the binding itself.
	 */
	private ITypeBinding exceptionType;
	private List<ASTNode> collectedNodes = new ArrayList<>();

	public ThrowingNodeCollector(ITypeBinding exceptionType) {
		this.exceptionType = exceptionType;
	}

	@Override
	public boolean visit(ClassInstanceCreation classInstanceCreation) {
		// A constructor with an unresolved binding is skipped rather than counted.
		IMethodBinding methodBinding = classInstanceCreation.resolveConstructorBinding();
		if (methodBinding != null && throwsExceptionType(methodBinding)) {
			collectedNodes.add(classInstanceCreation);
		}

		return true;
	}

	@Override
	public boolean visit(ThrowStatement throwStatement) {
		Expression exceptionExpression = throwStatement.getExpression();
		String qualifiedTypeName = exceptionType.getQualifiedName();
		ITypeBinding exceptionTypeBinding = exceptionExpression.resolveTypeBinding();
		if (AnnotationMatcher.isContentOfType(exceptionTypeBinding, qualifiedTypeName)
				|| AnnotationMatcher
					.matchesAnyType(exceptionTypeBinding,
							Collections.singletonList(qualifiedTypeName))) {
			// The thrown expression, not the statement, is stored, so callers see a node located
			// at ThrowStatement.EXPRESSION_PROPERTY.
			collectedNodes.add(throwStatement.getExpression());
		}

		return true;
	}

	@Override
	public boolean visit(MethodInvocation methodInvocation) {
		IMethodBinding methodBinding = methodInvocation.resolveMethodBinding();
		if (methodBinding == null) {
			return true;
		}

		if (throwsExceptionType(methodBinding)) {
			collectedNodes.add(methodInvocation);
		}

		return true;
	}

	/**
	 * Reads declared throws lists only, so an undeclared unchecked exception is found only through
	 * a throw statement.
	 */
	private boolean throwsExceptionType(IMethodBinding methodBinding) {
		ITypeBinding[] exceptionTypes = methodBinding.getExceptionTypes();
		String qualifiedTypeName = exceptionType.getQualifiedName();
		return Arrays.stream(exceptionTypes)
			.anyMatch(typeToCheck -> AnnotationMatcher.isContentOfType(typeToCheck, qualifiedTypeName)
					|| AnnotationMatcher.matchesAnyType(typeToCheck, Collections.singletonList(qualifiedTypeName)));
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public List<ASTNode> getCollectedNodes() {
		return collectedNodes;
	}

}
