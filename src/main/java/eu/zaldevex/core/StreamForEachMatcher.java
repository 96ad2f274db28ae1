/*
 * Base import-rewrite visitor that gives subclasses shared checks and names for stream rewrites.
 * It can recognize a forEach call whose result is used as a statement and whose receiver is a
 * Stream or Collection. It can also tell whether a declared type can move onto a lambda parameter,
 * and find a lambda's first parameter name. The string constants hold the stream method and class
 * names that subclasses compare against.
 */
package eu.zaldevex.core;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.LambdaExpression;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.VariableDeclaration;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;

import eu.zaldevex.rules.api.AbstractImportRewriteVisitor;
import eu.zaldevex.rules.api.NodeUtils;
import eu.zaldevex.rules.api.AnnotationMatcher;

public class StreamForEachMatcher extends AbstractImportRewriteVisitor {
	protected static final String STREAM_CLASS_NAME = Stream.class.getName();
	protected static final String COLLECTION_CLASS_NAME = Collection.class.getName();
	protected static final String ITERABLE_CLASS_NAME = Iterable.class.getName();
	protected static final String FOR_EACH = "forEach"; //$NON-NLS-1$
	protected static final String FILTER = "filter"; //$NON-NLS-1$
	protected static final String VALUE_OF = "valueOf"; //$NON-NLS-1$
	protected static final String MAP = "map"; //$NON-NLS-1$
	protected static final String MAP_TO_INT = "mapToInt"; //$NON-NLS-1$
	protected static final String MAP_TO_LONG = "mapToLong"; //$NON-NLS-1$
	protected static final String MAP_TO_DOUBLE = "mapToDouble"; //$NON-NLS-1$
	protected static final String STREAM = "stream"; //$NON-NLS-1$
	protected static final String PARALLEL_STREAM = "parallelStream"; //$NON-NLS-1$
	protected static final String FLAT_MAP = "flatMap"; //$NON-NLS-1$

	/**
	 * Returns true if the methodInvocation is a for each statement on a Stream.
	 */
	protected boolean isStreamForEach(MethodInvocation methodInvocation) {
		return isForEachOn(methodInvocation, STREAM_CLASS_NAME);
	}

	/**
	 * Returns true if the methodInvocation is a for each statement on a Collection.
	 */
	protected boolean isCollectionForEach(MethodInvocation methodInvocation) {
		return isForEachOn(methodInvocation, COLLECTION_CLASS_NAME);
	}

	/**
	 * Requires a forEach name, use as a statement, and a receiver with a resolved type. Example: x
	 * -> s.forEach(f) as a lambda body has a LambdaExpression parent and gives false.
	 */
	private boolean isForEachOn(MethodInvocation methodInvocation, String className) {
		if (FOR_EACH.equals(methodInvocation.getName()
			.getIdentifier())) {
			if (ASTNode.EXPRESSION_STATEMENT == methodInvocation.getParent()
				.getNodeType()) {
				Expression expr = methodInvocation.getExpression();
				// An unqualified forEach(...) call has no receiver expression and is rejected.
				if (expr == null) {
					return false;
				}
				ITypeBinding typeBinding = expr.resolveTypeBinding();
				if (typeBinding == null) {
					return false;
				}
				List<String> nameList = Collections.singletonList(className);
				// Erasure drops type arguments, so Stream<String> is compared as Stream; the two
				// AnnotationMatcher checks decide the match.
				ITypeBinding erasure = typeBinding.getErasure();
				return AnnotationMatcher.isContentOfTypes(erasure, nameList)
						|| AnnotationMatcher.matchesAnyType(erasure, nameList);
			}
		}
		return false;
	}

	/**
	 * Returns true when the declared type cannot be moved onto a lambda parameter:
	 * it is missing, {@code var}, or has no binding.
	 */
	protected static boolean isUnsupportedType(Type type) {
		return type == null || type.isVar() || type.resolveBinding() == null;
	}

	/**
	 * Implicitly typed parameters such as x -> ... are fragments, and explicitly typed ones such
	 * as (String x) -> ... are SingleVariableDeclaration nodes. The fragment form is tried first.
	 * The result is empty when neither lookup finds one.
	 */
	protected Optional<SimpleName> getLambdaParameterName(LambdaExpression lambdaExpression) {
		Optional<SimpleName> fromFragment = NodeUtils.findFirstOfType(
				lambdaExpression.parameters(), VariableDeclarationFragment.class)
			.map(VariableDeclaration::getName);
		if (fromFragment.isPresent()) {
			return fromFragment;
		}

		return NodeUtils.findFirstOfType(lambdaExpression.parameters(),
				SingleVariableDeclaration.class)
				.map(VariableDeclaration::getName);
	}

}
