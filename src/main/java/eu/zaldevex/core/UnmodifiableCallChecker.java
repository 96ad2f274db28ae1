/*
 * Decides, from a method invocation's resolved binding alone, whether passing a collection into
 * that call counts as non-modifying. The checks run in this order: `equals` with one `Object`
 * parameter; `copyOf` declared on `List` or `Set` with one `Collection` parameter; a listed method
 * declared in `Collections`; a bulk method declared in `Collection`. Everything else, and
 * unresolved bindings, yield false.
 */
package eu.zaldevex.core;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.MethodInvocation;

import eu.zaldevex.rules.api.AnnotationMatcher;

/**
 * Helper class that checks whether a method invocation is one of a known set
 * of calls that are considered safe for a collection passed as an argument.
 */
public class UnmodifiableCallChecker {

	/**
	 * `Collections` methods that only read their collection arguments or wrap them in unmodifiable
	 * views.
	 */
	private static final List<String> SAFE_COLLECTIONS_METHODS = Collections.unmodifiableList(Arrays.asList(
			"min", //$NON-NLS-1$
			"max", //$NON-NLS-1$
			"frequency", //$NON-NLS-1$
			"disjoint", //$NON-NLS-1$
			"indexOfSubList", //$NON-NLS-1$
			"lastIndexOfSubList", //$NON-NLS-1$
			"unmodifiableList", //$NON-NLS-1$
			"unmodifiableCollection")); //$NON-NLS-1$

	/**
	 * `addAll` is accepted because a collection passed to it is only read while another collection
	 * takes its elements.
	 */
	private static final List<String> COLLECTION_BULK_METHODS = Collections.unmodifiableList(Arrays.asList(
			"addAll", //$NON-NLS-1$
			"containsAll", //$NON-NLS-1$
			"removeAll", //$NON-NLS-1$
			"retainAll")); //$NON-NLS-1$

	private UnmodifiableCallChecker() {
		// hide default constructor
	}

	/**
	 * Which argument holds the collection is not inspected; only the called method's name,
	 * declaring type and, for two names, its parameters decide the result.
	 */
	static boolean isSafeCollectionCall(MethodInvocation parent) {
		IMethodBinding methodBinding = parent.resolveMethodBinding();
		if (methodBinding == null) {
			return false;
		}
		String methodName = methodBinding.getName();
		// Other overloads named `equals` are rejected, since only the one-parameter `Object` form
		// is known to read its argument without changing it.
		if (methodName.equals("equals")) { //$NON-NLS-1$
			ITypeBinding[] parameters = methodBinding.getMethodDeclaration()
				.getParameterTypes();
			if (parameters.length == 1 && AnnotationMatcher.isContentOfType(parameters[0], Object.class.getName())) {
				return true;
			}
			return false;
		}
		ITypeBinding declaringClass = methodBinding.getDeclaringClass();
		boolean isListOrSet = AnnotationMatcher.matchesAnyType(declaringClass,
				Arrays.asList(List.class.getName(), Set.class.getName()));
		if (methodName.equals("copyOf") && isListOrSet) { //$NON-NLS-1$
			ITypeBinding[] parameters = methodBinding.getMethodDeclaration()
				.getParameterTypes();
			if (parameters.length == 1 && AnnotationMatcher.isContentOfType(parameters[0], Collection.class.getName())) {
				return true;
			}
			return false;
		}
		// This branch returns directly, so for example `Collections.sort(list)` is rejected here
		// rather than by a later check.
		if (AnnotationMatcher.isContentOfType(declaringClass, Collections.class.getName())) {
			return SAFE_COLLECTIONS_METHODS.contains(methodName);
		}
		if (AnnotationMatcher.matchesAnyType(declaringClass, Collections.singletonList(Collection.class.getName()))) {
			return COLLECTION_BULK_METHODS.contains(methodName);
		}
		return false;
	}

}
