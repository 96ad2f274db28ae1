/*
 * Answers binding questions about methods: the return type a returned value must match, the
 * parameter type a call argument is bound to, and whether a declaration is a main method.
 * LambdaUtils relies on the first two to find lambda target types. The main-method test runs its
 * name and modifier checks before resolving any binding, and the primary-type check builds on it.
 */
package eu.zaldevex.core;

import java.util.List;
import java.util.Optional;

import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.ITypeRoot;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.LambdaExpression;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.ReturnStatement;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.VariableDeclaration;

import eu.zaldevex.rules.api.AnnotationMatcher;
import eu.zaldevex.rules.api.NodeUtils;

public class MethodBindingUtils {

	private MethodBindingUtils() {
		// hidden
	}
	
	/**
	 * Walks up from the return to the nearest method declaration or lambda; for a lambda this is
	 * the return type of the functional method it implements, so return x inside a
	 * Function<String, Integer> gives Integer. The expression's own type is used only if the walk
	 * reaches the root without finding either.
	 */
	public static ITypeBinding getEnclosingReturnType(ReturnStatement returnStatement) {
		ASTNode function = returnStatement.getParent();
		ITypeBinding inferredType = returnStatement.getExpression()
				.resolveTypeBinding();
		do {
			if (ASTNode.METHOD_DECLARATION == function.getNodeType()) {
				IMethodBinding resolvedMethodBinding = ((MethodDeclaration) function).resolveBinding();
				return resolvedMethodBinding.getReturnType();
			} else if (ASTNode.LAMBDA_EXPRESSION == function.getNodeType()) {
				IMethodBinding resolvedMethodBinding = ((LambdaExpression) function).resolveMethodBinding();
				return resolvedMethodBinding.getReturnType();
			}
			function = function.getParent();
			
		} while (function != null);
		return inferredType;
	}

	/**
	 * @param methodInvocation
	 *            the invocation whose argument type is resolved
	 * @param argumentIndex
	 *            the index of the argument inside parameters
	 * @return {@link Optional#empty()} when the argument cannot be resolved.
	 */
	public static Optional<ITypeBinding> getArgumentType(MethodInvocation methodInvocation, int argumentIndex) {
		// An unresolved call, or an index past the written arguments, yields empty.
		IMethodBinding methodBinding = methodInvocation.resolveMethodBinding();
		if (methodBinding == null) {
			return Optional.empty();
		}
		List<Expression> arguments = NodeUtils.convertToTypedList(methodInvocation.arguments(), Expression.class);
		if (argumentIndex >= arguments.size()) {
			return Optional.empty();
		}
		ITypeBinding argumentType;
		ITypeBinding[] parameterTypes = methodBinding.getParameterTypes();
		
		// For varargs, any index at or past the last parameter maps to its component type: for
		// format(String, Object...) index 0 gives String and indexes 1, 2 and 3 give Object.
		if (methodBinding.isVarargs() && argumentIndex >= parameterTypes.length - 1) {
			argumentType = parameterTypes[parameterTypes.length - 1];
			if (argumentType.isArray()) {
				argumentType = argumentType.getComponentType();
			} else {
				argumentType = null;
			}
		} else if (argumentIndex < parameterTypes.length) {
			argumentType = parameterTypes[argumentIndex];

		} else {
			// A non-varargs call with more arguments than parameters gives empty.
			argumentType = null;
		}

		return Optional.ofNullable(argumentType);
	}
	
	
	/**
	 * Checks in order the name, the public and static modifiers, a void return, and then only the
	 * first parameter, which must be a one-dimensional array of String; String... args passes
	 * because its binding is String[], while String[][] fails on dimensions.
	 */
	public static boolean isMainMethod(MethodDeclaration methodDecl) {
		if(!"main".equals(methodDecl.getName().getIdentifier())) { //$NON-NLS-1$
			return false;
		}
		List<Modifier> modifiers = methodDecl.modifiers();
		
		if (!(NodeUtils.hasModifier(modifiers, Modifier::isStatic) && NodeUtils.hasModifier(modifiers, Modifier::isPublic))) {
			return false;
		}
		
		Type returnType2 = methodDecl.getReturnType2();
		ITypeBinding returnTypeBinding = returnType2.resolveBinding();
		if (!"void".equals(returnTypeBinding.getName())) { //$NON-NLS-1$
			return false;
		}
		Optional<ITypeBinding> firstParameterType = NodeUtils
				.findFirstOfType(methodDecl.parameters(), VariableDeclaration.class)
				.map(VariableDeclaration::resolveBinding)
				.map(IVariableBinding::getType);
		if (!firstParameterType.isPresent()) {
			return false;
		}
		ITypeBinding parameterType = firstParameterType.get();
		if (!parameterType.isArray()) {
			return false;
		}
		ITypeBinding elementType = parameterType.getElementType();
		return AnnotationMatcher.isContentOfType(elementType, String.class.getName())
				&& parameterType.getDimensions() == 1;
	}
	
	/**
	 * Returns true if the given method declaration is a main method declared in
	 * the primary type of the {@link CompilationUnit}.
	 * 
	 * @param unit
	 *            the {@link CompilationUnit} to check
	 * @param methodDecl
	 *            the method declaration to check
	 * @return true if the given method declaration is a valid main method of
	 *         the primary type in the compilation unit.
	 */
	public static boolean isMainInPrimaryType(CompilationUnit unit, MethodDeclaration methodDecl) {
		if (!isMainMethod(methodDecl)) {
			return false;
		}
		IMethodBinding methodBinding = methodDecl.resolveBinding();
		if(methodBinding == null) {
			return false;
		}
		ITypeBinding declaringClass = methodBinding.getDeclaringClass();
		// Nested and local declaring classes are rejected, since a primary type is top level.
		if (!declaringClass.isTopLevel()) {
			return false;
		}
		String qualifiedName = declaringClass.getQualifiedName();
		ITypeRoot typeRoot = unit.getTypeRoot();
		// Without a Java model root or primary type the answer is false; the primary type is the
		// one named after the file, so a main in Helper declared in App.java is rejected.
		if (typeRoot == null) {
			return false;
		}
		IType primaryType = typeRoot.findPrimaryType();
		if (primaryType == null) {
			return false;
		}
		return qualifiedName.equals(primaryType.getFullyQualifiedName());
	}
}
