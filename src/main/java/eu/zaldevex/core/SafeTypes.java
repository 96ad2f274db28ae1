/*
 * Classifies JDT type and method bindings as safe values or safe calls, using fixed lists of JDK
 * type names, method names and name prefixes. isSafeValueType accepts the listed immutable and
 * stateful types, plus Collection or Map types declared in java.util or its subpackages.
 * isSafeMethod runs an ordered chain of checks and returns at the first one that decides. The
 * chain covers Object identity methods, methods of immutable types, static utility methods,
 * read-only collection and map methods, and prefix-named methods in java.lang, java.util and
 * java.time. All name lists are static final and built once when the class initialises.
 */
package eu.zaldevex.core;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.OptionalInt;
import java.util.OptionalLong;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.IPackageBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.Modifier;

import eu.zaldevex.rules.api.AnnotationMatcher;

public class SafeTypes {
	private static final String EQUALS_METHOD = "equals"; //$NON-NLS-1$
	private static final String HASH_CODE_METHOD = "hashCode"; //$NON-NLS-1$
	private static final String GET_CLASS_METHOD = "getClass"; //$NON-NLS-1$
	private static final String JAVA_LANG_PACKAGE = "java.lang"; //$NON-NLS-1$
	private static final String JAVA_TIME_PACKAGE = "java.time"; //$NON-NLS-1$
	private static final String JAVA_UTIL_PACKAGE = "java.util"; //$NON-NLS-1$
	private static final String JAVA_UTIL_PACKAGE_PREFIX = "java.util."; //$NON-NLS-1$

	private SafeTypes() {
		// Helper Class
	}

	/**
	 * Accepts java.util.Collection itself, or a type related to it by matchesAnyType whose package
	 * is java.util or starts with "java.util.". For example, java.util.ArrayList and
	 * java.util.concurrent.CopyOnWriteArrayList pass, while a Collection implementation in another
	 * package does not.
	 */
	private static boolean isUtilCollectionType(ITypeBinding typeBinding) {
		if (AnnotationMatcher.isContentOfTypes(typeBinding, COLLECTION_TYPE_NAMES)) {
			return true;
		}

		/*
		 * Any subtype of java.util.Collection in java.util or its subpackages is allowed.
		 */
		if (AnnotationMatcher.matchesAnyType(typeBinding, COLLECTION_TYPE_NAMES)) {
			IPackageBinding packageBinding = typeBinding.getPackage();
			if (packageBinding.getName()
				.equals(JAVA_UTIL_PACKAGE)
					|| packageBinding.getName()
						.startsWith(JAVA_UTIL_PACKAGE_PREFIX)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Same two-stage test as for collections, applied to java.util.Map, so java.util.HashMap is
	 * accepted through its package.
	 */
	private static boolean isUtilMapType(ITypeBinding typeBinding) {
		if (AnnotationMatcher.isContentOfTypes(typeBinding, MAP_TYPE_NAMES)) {
			return true;
		}

		/*
		 * Any subtype of java.util.Map in java.util or its subpackages is allowed.
		 */
		if (AnnotationMatcher.matchesAnyType(typeBinding, MAP_TYPE_NAMES)) {
			IPackageBinding packageBinding = typeBinding.getPackage();
			if (packageBinding.getName()
				.equals(JAVA_UTIL_PACKAGE)
					|| packageBinding.getName()
						.startsWith(JAVA_UTIL_PACKAGE_PREFIX)) {
				return true;
			}
		}

		return false;
	}

	private static final List<String> COLLECTION_TYPE_NAMES = Collections
		.singletonList(Collection.class.getName());
	private static final List<String> MAP_TYPE_NAMES = Collections
		.singletonList(Map.class.getName());

	/**
	 * Names of immutable value types.
	 */
	private static final List<String> IMMUTABLE_TYPE_NAMES = Stream
		.of(String.class, Boolean.class, Character.class, Byte.class, Short.class, Integer.class, Long.class,
				Float.class, Double.class, Optional.class, OptionalInt.class, OptionalLong.class, OptionalDouble.class,
				BigInteger.class, BigDecimal.class)
		.map(Class::getName)
		.collect(Collectors.toList());

	/**
	 * Types whose static methods count as safe in isSafeMethod. Instance methods of these types
	 * are not accepted through this list.
	 */
	private static final List<String> PURE_UTILITY_TYPE_NAMES = Stream
		.of(Objects.class, Arrays.class, Collections.class, List.class, Set.class, EnumSet.class, Map.class,
				EnumSet.class, Comparator.class, Math.class, StrictMath.class, Path.class, Paths.class)
		.map(Class::getName)
		.collect(Collectors.toList());

	/**
	 * Mutable types whose instances are nevertheless treated as safe values.
	 */
	private static final List<String> SAFE_STATEFUL_TYPE_NAMES = Stream
		.of(GregorianCalendar.class, Date.class, Random.class, Object.class, StringBuilder.class, StringBuffer.class)
		.map(Class::getName)
		.collect(Collectors.toList());

	/**
	 * Matching against this list is by name alone, so every overload of, for example, get or
	 * toArray on a java.util collection qualifies.
	 */
	private static final List<String> SAFE_COLLECTION_METHODS = Collections
		.unmodifiableList(Arrays
			.asList("contains", "containsAll", "get", "indexOf", "isEmpty", "lastIndexOf", "size", "toArray", //$NON-NLS-1$//$NON-NLS-2$
					"toString", "element", "getFirst", "getLast")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

	private static final List<String> SAFE_MAP_METHODS = Collections
		.unmodifiableList(Arrays.asList("containsKey", "containsValue", "get", "getOrDefault", "isEmpty", "size")); //$NON-NLS-1$//$NON-NLS-2$

	/**
	 * Tested with startsWith, so getTime, isBefore and hasNext match while add and put do not.
	 */
	private static final List<String> SAFE_METHOD_PREFIXES = Collections
		.unmodifiableList(Arrays.asList("can", "contains", "get", "has", "is")); //$NON-NLS-1$//$NON-NLS-2$

	/**
	 * The checks short-circuit in this order: immutable value type, java.util collection,
	 * java.util map, listed stateful type.
	 */
	static boolean isSafeValueType(ITypeBinding typeBinding) {
		return AnnotationMatcher.isContentOfTypes(typeBinding, IMMUTABLE_TYPE_NAMES) || isUtilCollectionType(typeBinding)
				|| isUtilMapType(typeBinding) || AnnotationMatcher.isContentOfTypes(typeBinding, SAFE_STATEFUL_TYPE_NAMES);
	}

	/**
	 * Order matters here. equals(Object), hashCode() and getClass() are accepted for any declaring
	 * class before anything else is consulted. Methods declared by an immutable type, such as
	 * String.substring, are then accepted whatever their name.
	 */
	static boolean isSafeMethod(IMethodBinding methodBinding) {
		if (isObjectMethod(methodBinding)) {
			return true;
		}

		ITypeBinding declaringClass = methodBinding.getDeclaringClass();
		if (AnnotationMatcher.isContentOfTypes(declaringClass, IMMUTABLE_TYPE_NAMES)) {
			return true;
		}

		// A static method is decided here alone, and only the utility types qualify.
		// System.getProperty is therefore rejected even though it lies in java.lang and starts
		// with "get".
		if (Modifier.isStatic(methodBinding.getModifiers())) {
			return AnnotationMatcher.isContentOfTypes(declaringClass, PURE_UTILITY_TYPE_NAMES);
		}

		String methodName = methodBinding.getName();
		if ((isUtilCollectionType(declaringClass) && SAFE_COLLECTION_METHODS.contains(methodName))
				|| (isUtilMapType(declaringClass) && SAFE_MAP_METHODS.contains(methodName))) {
			return true;
		}

		// Fallback for non-static methods of other classes in exactly these three packages, for
		// example java.time.LocalDate.isBefore or java.lang.Thread.getName. Subpackages such as
		// java.util.concurrent do not match this equality test.
		String packageName = declaringClass.getPackage()
			.getName();
		if ((packageName.equals(JAVA_LANG_PACKAGE) || packageName.equals(JAVA_UTIL_PACKAGE)
				|| packageName.equals(JAVA_TIME_PACKAGE))
				&& SAFE_METHOD_PREFIXES.stream()
					.anyMatch(methodName::startsWith)) {
			return true;
		}

		return false;
	}

	/**
	 * Checks whether the method is {@code equals(Object)}, {@code hashCode()} or
	 * {@code getClass()}.
	 */
	private static boolean isObjectMethod(IMethodBinding methodBinding) {
		// Parameter types come from the generic method declaration, so the declared equals(Object)
		// signature is seen rather than a parameterised instance. An equals overload taking
		// another type fails. Any no-argument getClass or hashCode is accepted whatever its
		// declaring class.
		String methodName = methodBinding.getName();
		ITypeBinding[] parameterTypes = methodBinding.getMethodDeclaration()
			.getParameterTypes();
		if (methodName.equals(EQUALS_METHOD) && parameterTypes.length == 1) {
			return AnnotationMatcher.isContentOfType(parameterTypes[0], Object.class.getName());
		} else if (parameterTypes.length == 0 && (methodName.equals(GET_CLASS_METHOD)
				|| methodName.equals(HASH_CODE_METHOD))) {
			return true;
		}

		return false;
	}
}
