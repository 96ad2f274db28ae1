package eu.zaldevex.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.CatchClause;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.ThrowStatement;
import org.eclipse.jdt.core.dom.TryStatement;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.UnionType;

import eu.zaldevex.rules.api.AnnotationMatcher;
import eu.zaldevex.rules.api.NodeUtils;

/**
 * Helper class with static methods to check whether the relevant close
 * statements are safely handled in terms of checked exceptions.
 */
public class CloseExceptionAnalyzer {

	private static final String CLOSE_METHOD_NAME = "close"; //$NON-NLS-1$

	private static final List<String> RUNTIME_AND_ERROR_TYPES = Collections
		.unmodifiableList(Arrays.asList(RuntimeException.class.getName(), Error.class.getName()));

	private CloseExceptionAnalyzer() {
	}

	/**
	 * Checks if the exception flow for all resources in a {@link TryStatement} is
	 * handled properly.
	 * 
	 * @param enclosingClass
	 *            ASTNode that represents the enclosing class, or other block
	 * @param tryStatement
	 *            the tryStatement to check
	 * @return true if the exception flow is properly handled, or false otherwise
	 */
	static boolean resourcesHandled(ASTNode enclosingClass, TryStatement tryStatement) {
		// Returns false at the first resource whose close exceptions are not handled. An empty
		// resource list yields true.
		List<Expression> resources = NodeUtils
			.convertToTypedList(tryStatement.resources(), Expression.class);
		for (Expression resource : resources) {
			if (!resourceIsHandled(enclosingClass, resource)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns true when the close exceptions are handled. A close method declared on the resource
	 * type itself takes precedence. Otherwise any related type with a handled close method
	 * suffices. If no close method is found anywhere, the result is false.
	 */
	private static boolean resourceIsHandled(ASTNode enclosingClass, Expression resource) {
		ITypeBinding resourceType = resource.resolveTypeBinding();
		if (resourceType == null) {
			return false;
		}
		IMethodBinding closeMethod = findCloseMethod(resourceType).orElse(null);
		if (closeMethod != null) {
			// has close method
			return exceptionsHandled(enclosingClass, resource, closeMethod);
		}

		// otherwise look for a close method in the related types
		List<ITypeBinding> ancestors = AnnotationMatcher.findAncestors(resourceType);
		for (ITypeBinding ancestor : ancestors) {
			closeMethod = findCloseMethod(ancestor).orElse(null);
			if (closeMethod != null && exceptionsHandled(enclosingClass, resource, closeMethod)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * getDeclaredMethods lists only the methods declared on this type, not inherited ones. The
	 * first parameterless close method is returned.
	 */
	static Optional<IMethodBinding> findCloseMethod(ITypeBinding type) {
		return Arrays.stream(type.getDeclaredMethods())
			.filter(memberDeclaration -> memberDeclaration.getName()
				.equals(CLOSE_METHOD_NAME))
			.filter(method -> method.getParameterTypes().length == 0)
			.findFirst();
	}

	/**
	 * Checks if the throw statement is handled by the corresponding try statement
	 * that encloses it.
	 * 
	 * @param enclosingClass
	 *            the enclosing ASTNode, either class or interface declaration
	 * @param throwStatement
	 *            cannot be {@code null}
	 * @return {@code true} if the thrown exception is properly handled,
	 *         {@code false} otherwise
	 */
	static boolean throwIsHandled(ASTNode enclosingClass, ThrowStatement throwStatement) {
		ITypeBinding thrownExceptionType = throwStatement.getExpression()
			.resolveTypeBinding();
		if (thrownExceptionType == null) {
			return false;
		}

		// Unchecked exceptions need no enclosing catch.
		if (isUncheckedException(thrownExceptionType)) {
			// no need to check further, unchecked exceptions don't need to be handled
			return true;
		}

		return typeIsHandled(enclosingClass, throwStatement, thrownExceptionType);
	}

	/**
	 * Checks if the exception flow for a method invocation is handled properly.
	 * 
	 * @param enclosingClass
	 *            ASTNode that represents the enclosing class, or other block
	 * @param methodInvocation
	 *            the method invocation to check
	 * @return true if the exception flow is properly handled, or false otherwise
	 */
	static boolean invocationIsHandled(ASTNode enclosingClass, MethodInvocation methodInvocation) {
		IMethodBinding methodBinding = methodInvocation.resolveMethodBinding();
		if (methodBinding == null) {
			return false;
		}

		return exceptionsHandled(enclosingClass, methodInvocation, methodBinding);
	}

	/**
	 * Checks if the exception flow for a class instance creation is handled
	 * properly.
	 * 
	 * @param enclosingClass
	 *            ASTNode that represents the enclosing class, or other block
	 * @param creation
	 *            the class instance creation to check
	 * @return true if the exception flow is properly handled, or false otherwise
	 */
	static boolean creationIsHandled(ASTNode enclosingClass, ClassInstanceCreation creation) {
		IMethodBinding methodBinding = creation.resolveConstructorBinding();
		if (methodBinding == null) {
			return false;
		}

		return exceptionsHandled(enclosingClass, creation, methodBinding);
	}

	/**
	 * Each declared exception is checked in turn. A null type aborts with false, unchecked types
	 * are skipped, and every checked type needs a catching try. A method with no declared
	 * exceptions yields true.
	 */
	private static boolean exceptionsHandled(ASTNode enclosingNode, ASTNode potentialCloseNode,
			IMethodBinding methodBinding) {
		ITypeBinding[] exceptionTypes = methodBinding.getExceptionTypes();
		for (ITypeBinding exception : exceptionTypes) {
			if (exception == null) {
				// haven't found proper exception type, cannot analyze
				return false;
			}

			if (isUncheckedException(exception)) {
				continue;
			}

			if (!typeIsHandled(enclosingNode, potentialCloseNode, exception)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Covers RuntimeException and Error themselves as well as their subtypes.
	 */
	private static boolean isUncheckedException(ITypeBinding exception) {
		if (AnnotationMatcher.matchesAnyType(exception, RUNTIME_AND_ERROR_TYPES)) {
			return true;
		}

		return AnnotationMatcher.isContentOfTypes(exception, RUNTIME_AND_ERROR_TYPES);
	}

	/**
	 * Finds the nearest try whose body or resources contain the node. The exception is handled if
	 * it equals or extends a caught type. If not, the search continues outward from that try. A
	 * catch type that cannot be resolved makes the result false.
	 */
	private static boolean typeIsHandled(ASTNode enclosingClass, ASTNode potentialCloseNode,
			ITypeBinding exception) {
		TryStatement enclosingTry = findEnclosingTry(enclosingClass, potentialCloseNode).orElse(null);
		if (enclosingTry == null) {
			// could not find a proper enclosing try statement
			return false;
		}

		List<Type> caughtExceptions = collectCatchTypes(enclosingTry);

		List<String> qualifiedNames = new ArrayList<>();
		for (Type caughtException : caughtExceptions) {
			ITypeBinding caughtExceptionType = caughtException.resolveBinding();
			if (caughtExceptionType == null) {
				return false;
			}
			qualifiedNames.add(caughtExceptionType.getQualifiedName());
		}
		if (AnnotationMatcher.matchesAnyType(exception, qualifiedNames)
				|| AnnotationMatcher.isContentOfTypes(exception, qualifiedNames)) {
			return true;
		}

		return typeIsHandled(enclosingClass, enclosingTry, exception);
	}

	/**
	 * Nodes inside catch or finally blocks do not match a try here; the walk passes them and
	 * continues outward. It stops with an empty result on reaching enclosingClass, so try
	 * statements outside it are never considered.
	 */
	private static Optional<TryStatement> findEnclosingTry(ASTNode enclosingClass,
			ASTNode potentialCloseNode) {
		ASTNode currentNode = potentialCloseNode;
		while (currentNode != null) {
			ASTNode parent = currentNode.getParent();
			if (parent == enclosingClass) {
				return Optional.empty();
			}
			if (currentNode.getLocationInParent() == TryStatement.BODY_PROPERTY ||
					currentNode.getLocationInParent() == TryStatement.RESOURCES2_PROPERTY) {
				return Optional.of((TryStatement) parent);
			}
			currentNode = parent;
		}
		return Optional.empty();
	}

	private static List<Type> collectCatchTypes(TryStatement tryStatement) {
		List<Type> catchTypes = new ArrayList<>();
		List<CatchClause> catchClauses = NodeUtils.convertToTypedList(tryStatement.catchClauses(),
				CatchClause.class);
		catchClauses.stream()
			.map(CatchClause::getException)
			.map(SingleVariableDeclaration::getType)
			.forEach(type -> {
				// A union catch such as catch (A | B e) contributes A and B separately.
				if (type.getNodeType() == ASTNode.UNION_TYPE) {
					List<Type> unionTypes = NodeUtils.convertToTypedList(((UnionType) type)
						.types(), Type.class);
					catchTypes.addAll(unionTypes);
				} else {
					catchTypes.add(type);
				}
			});
		return catchTypes;
	}
}
