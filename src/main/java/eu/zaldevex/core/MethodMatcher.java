package eu.zaldevex.core;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.MethodInvocation;

import eu.zaldevex.rules.api.AnnotationMatcher;

/**
 * Provides checks whether an {@code IMethodBinding} or a
 * {@code MethodInvocation} matches the declaring class name, method name and
 * parameter type names given to this matcher.
 */
public class MethodMatcher {

	private final String declaringClassName;
	private final String methodName;
	private final List<String> parameterTypeNames;

	public MethodMatcher(String declaringClassName, String methodName, List<String> parameterTypeNames) {
		this.declaringClassName = declaringClassName;
		this.methodName = methodName;
		// The list is wrapped as a read-only view, not copied, so later changes to the caller's
		// list still show through here.
		this.parameterTypeNames = Collections.unmodifiableList(parameterTypeNames);
	}

	public MethodMatcher(Class<?> declaringClass, String methodName, Class<?>... parameterTypes) {
		// Class.getName yields binary names, so a nested type becomes Outer$Inner and a String
		// array becomes [Ljava.lang.String;.
		this(declaringClass.getName(), methodName, Arrays.stream(parameterTypes)
			.map(Class::getName)
			.collect(Collectors.toList()));
	}

	/**
	 * Checks whether the method binding has the same name as this signature, its
	 * declaring class matches the qualified name in this signature
	 * ({@link AnnotationMatcher#isContentOfType(ITypeBinding, String)}) and its
	 * parameter types consecutively match the parameter types of this signature
	 * ({@link #matchesParameterTypes(ITypeBinding[])}).
	 */
	public boolean matches(IMethodBinding binding) {
		if (binding == null) {
			return false;
		}

		// The name is compared first, so most non-matching bindings are rejected before the
		// declaring class is inspected.
		if (!binding.getName()
			.equals(methodName)) {
			return false;
		}
		
		if (!AnnotationMatcher.isContentOfType(binding.getDeclaringClass(), declaringClassName)) {
			return false;
		}

		return matchesParameterTypes(binding.getParameterTypes());
	}
	
	/**
	 * Checks whether the method invocation has the same method name as this signature,
	 * there is a method binding for the invocation, its declaring class matches
	 * this signature and the parameter types supplied by the given provider match
	 * the parameter types of this signature.
	 * 
	 * @param parameterTypeBindingProvider Provider of parameter type bindings for
	 *        the resolved method binding of the invocation.
	 */
	public boolean matchesInvocation(MethodInvocation invocation,
			Function<IMethodBinding, ITypeBinding[]> parameterTypeBindingProvider) {
		// The written identifier is compared before resolving the binding, so an invocation with
		// another name is rejected even when it cannot be resolved.
		if (!invocation.getName()
			.getIdentifier()
			.equals(methodName)) {
			return false;
		}
		IMethodBinding binding = invocation.resolveMethodBinding();
		if (binding == null) {
			return false;
		}
		
		if (!AnnotationMatcher.isContentOfType(binding.getDeclaringClass(), declaringClassName)) {
			return false;
		}

		// The provider chooses which parameter types of the resolved binding are compared against
		// the expected names.
		ITypeBinding[] parameterTypes = parameterTypeBindingProvider.apply(binding);
		return matchesParameterTypes(parameterTypes);
	}

	private boolean matchesParameterTypes(ITypeBinding[] resolvedParameterTypes) {
		// Equal lengths guarantee the iterator below never runs out; a method without parameters
		// matches an empty name list.
		if (resolvedParameterTypes.length != parameterTypeNames.size()) {
			return false;
		}

		// allMatch walks the array in order and stops at the first mismatch, so each type is
		// paired with the name at the same position.
		Iterator<String> parameterTypeNameIterator = parameterTypeNames.iterator();
		return Arrays.stream(resolvedParameterTypes)
			.allMatch(typeBinding -> AnnotationMatcher.isContentOfType(typeBinding, parameterTypeNameIterator.next()));
	}
}
