package eu.zaldevex.rules.api;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;

import eu.zaldevex.core.JavaTypeNames;

/**
 * Matches type bindings by their erased qualified names ({@code List<String>} is
 * {@code java.util.List}), exactly or including the supertypes, and walks the supertypes. A null
 * binding never matches.
 */
public final class AnnotationMatcher {

	private static final String JAVA_LANG_PREFIX = "java.lang."; //$NON-NLS-1$

	/**
	 * Primitive name to the simple name of its wrapper.
	 */
	private static final Map<String, String> WRAPPERS = new LinkedHashMap<>();

	static {
		WRAPPERS.put(JavaTypeNames.PRIMITIVE_INT, JavaTypeNames.BOXED_INTEGER);
		WRAPPERS.put(JavaTypeNames.PRIMITIVE_LONG, JavaTypeNames.BOXED_LONG);
		WRAPPERS.put(JavaTypeNames.PRIMITIVE_DOUBLE, JavaTypeNames.BOXED_DOUBLE);
		WRAPPERS.put(JavaTypeNames.PRIMITIVE_FLOAT, JavaTypeNames.BOXED_FLOAT);
		WRAPPERS.put(JavaTypeNames.PRIMITIVE_SHORT, JavaTypeNames.BOXED_SHORT);
		WRAPPERS.put(JavaTypeNames.PRIMITIVE_BYTE, JavaTypeNames.BOXED_BYTE);
		WRAPPERS.put(JavaTypeNames.PRIMITIVE_CHAR, JavaTypeNames.BOXED_CHARACTER);
		WRAPPERS.put(JavaTypeNames.PRIMITIVE_BOOLEAN, JavaTypeNames.BOXED_BOOLEAN);
	}

	private AnnotationMatcher() {
		// Helper class
	}

	private static String name(ITypeBinding type) {
		return type.getErasure()
			.getQualifiedName();
	}

	/**
	 * Whether the type is exactly the named one.
	 */
	public static boolean isContentOfType(ITypeBinding type, String qualifiedName) {
		return type != null && name(type).equals(qualifiedName);
	}

	/**
	 * Whether the type is exactly one of the named ones.
	 */
	public static boolean isContentOfTypes(ITypeBinding type, List<String> qualifiedNames) {
		return type != null && qualifiedNames.contains(name(type));
	}

	/**
	 * The negation of {@link #isContentOfTypes(ITypeBinding, List)}.
	 */
	public static boolean isNotContentOfTypes(ITypeBinding type, List<String> qualifiedNames) {
		return !isContentOfTypes(type, qualifiedNames);
	}

	/**
	 * Whether the type or one of its supertypes is one of the named ones.
	 */
	public static boolean matchesAnyType(ITypeBinding type, List<String> qualifiedNames) {
		if (type == null) {
			return false;
		}
		return isContentOfTypes(type, qualifiedNames) || findAncestors(type).stream()
			.anyMatch(ancestor -> isContentOfTypes(ancestor, qualifiedNames));
	}

	/**
	 * Whether both types are present and have the same qualified name, type arguments included.
	 */
	public static boolean isSameType(ITypeBinding first, ITypeBinding second) {
		return first != null && second != null && first.getQualifiedName()
			.equals(second.getQualifiedName());
	}

	/**
	 * Whether both arrays have the same length and pairwise the same types.
	 */
	public static boolean sameTypes(ITypeBinding[] first, ITypeBinding[] second) {
		if (first.length != second.length) {
			return false;
		}
		for (int i = 0; i < first.length; i++) {
			if (!isSameType(first[i], second[i])) {
				return false;
			}
		}
		return true;
	}

	/**
	 * All proper supertypes, nearest first and each once: the superclass chain up to
	 * {@code java.lang.Object} and every superinterface. For a type variable, its interface bounds.
	 */
	public static List<ITypeBinding> findAncestors(ITypeBinding type) {
		List<ITypeBinding> ancestors = new ArrayList<>();
		Set<String> seen = new HashSet<>();
		Deque<ITypeBinding> pending = new ArrayDeque<>();
		pending.add(type);
		while (!pending.isEmpty()) {
			ITypeBinding current = pending.poll();
			List<ITypeBinding> supertypes = new ArrayList<>();
			if (current.getSuperclass() != null) {
				supertypes.add(current.getSuperclass());
			}
			supertypes.addAll(Arrays.asList(current.getInterfaces()));
			for (ITypeBinding supertype : supertypes) {
				if (seen.add(name(supertype))) {
					ancestors.add(supertype);
					pending.add(supertype);
				}
			}
		}
		return ancestors;
	}

	/**
	 * The superclass chain, nearest first, up to and including {@code java.lang.Object}.
	 */
	public static List<ITypeBinding> getSuperClasses(ITypeBinding type) {
		List<ITypeBinding> superClasses = new ArrayList<>();
		for (ITypeBinding superClass = type.getSuperclass(); superClass != null; superClass = superClass
			.getSuperclass()) {
			superClasses.add(superClass);
		}
		return superClasses;
	}

	/**
	 * Every interface of the type, of its superclasses and of those interfaces, each once.
	 */
	public static List<ITypeBinding> getSuperInterfaces(ITypeBinding type) {
		return findAncestors(type).stream()
			.filter(ITypeBinding::isInterface)
			.collect(Collectors.toList());
	}

	/**
	 * The methods declared in the proper supertypes of the type.
	 */
	public static List<IMethodBinding> getInheritedMethods(ITypeBinding type) {
		return findAncestors(type).stream()
			.flatMap(ancestor -> Arrays.stream(ancestor.getDeclaredMethods()))
			.collect(Collectors.toList());
	}

	/**
	 * The names of the fields declared in the type and in its supertypes; empty for null.
	 */
	public static List<String> findFieldNames(ITypeBinding type) {
		if (type == null) {
			return Collections.emptyList();
		}
		List<ITypeBinding> types = new ArrayList<>();
		types.add(type);
		types.addAll(findAncestors(type));
		return types.stream()
			.flatMap(declaring -> Arrays.stream(declaring.getDeclaredFields()))
			.map(IVariableBinding::getName)
			.collect(Collectors.toList());
	}

	/**
	 * The simple name of the wrapper of a primitive or boxed type, for example {@code "Integer"}
	 * for {@code int} and {@code Integer}; {@code ""} for any other type or null.
	 */
	public static String getWrapperSimpleName(ITypeBinding type) {
		if (type == null) {
			return ""; //$NON-NLS-1$
		}
		if (type.isPrimitive()) {
			return WRAPPERS.getOrDefault(type.getName(), ""); //$NON-NLS-1$
		}
		String qualifiedName = type.getQualifiedName();
		return WRAPPERS.values()
			.stream()
			.filter(wrapper -> qualifiedName.equals(JAVA_LANG_PREFIX + wrapper))
			.findFirst()
			.orElse(""); //$NON-NLS-1$
	}
}
