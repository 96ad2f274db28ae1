/*
 * Groups ITypeBinding predicates by kind of type. The predicates are built once as static fields
 * and tested through the AnnotationMatcher helpers. Most kinds match by fully qualified class
 * name. Iterables, maps and iterators also accept java.util types that pass matchesAnyType, and
 * primitive arrays are checked by their component type. allTypePredicates gathers the kinds that
 * isBasicType treats as basic.
 */
package eu.zaldevex.core;

import java.io.File;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.Period;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.OptionalInt;
import java.util.OptionalLong;
import java.util.function.DoublePredicate;
import java.util.function.IntPredicate;
import java.util.function.LongPredicate;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.DoubleStream;
import java.util.stream.IntStream;
import java.util.stream.LongStream;
import java.util.stream.Stream;

import org.eclipse.jdt.core.dom.IPackageBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;

import eu.zaldevex.rules.api.AnnotationMatcher;

/**
 * Predicates for test types of type bindings.
 * 
 */
public class TypePredicates {

	private static final String javaUtilPackage = "java.util";

	/**
	 * Built by a single call to primitiveArrayType during class initialization, so every test
	 * reuses the same list of names.
	 */
	public static final Predicate<ITypeBinding> primitiveArrayTypes = primitiveArrayType();

	public static final Predicate<ITypeBinding> stringTypes = typeMatcher(String.class);

	/**
	 * These are method references, so these kinds use the two-step check in the helper methods
	 * instead of a plain name match.
	 */
	public static final Predicate<ITypeBinding> iterableTypes = TypePredicates::isIterable;
	public static final Predicate<ITypeBinding> mapTypes = TypePredicates::isMap;
	public static final Predicate<ITypeBinding> iteratorTypes = TypePredicates::isIterator;

	public static final Predicate<ITypeBinding> streamTypes = typeMatcher(Stream.class, IntStream.class,
			LongStream.class,
			DoubleStream.class);

	public static final Predicate<ITypeBinding> predicateTypes = typeMatcher(DoublePredicate.class,
			IntPredicate.class,
			LongPredicate.class, Predicate.class);

	public static final Predicate<ITypeBinding> optionalTypes = typeMatcher(Optional.class, OptionalDouble.class,
			OptionalInt.class, OptionalLong.class);

	public static final Predicate<ITypeBinding> fileTypes = typeMatcher(File.class);
	public static final Predicate<ITypeBinding> pathTypes = typeMatcher(Path.class);

	public static final Predicate<ITypeBinding> dateTypes = typeMatcher(Date.class, Instant.class, LocalDate.class,
			LocalDateTime.class, LocalTime.class, OffsetDateTime.class, OffsetTime.class, ZonedDateTime.class);

	public static final Predicate<ITypeBinding> commonJavaTypes = typeMatcher(Object.class, Boolean.class,
			Character.class, Byte.class, Short.class, Integer.class, Long.class, Float.class, Double.class,
			StringBuffer.class, StringBuilder.class, CharSequence.class, Class.class, Exception.class,
			Throwable.class, InputStream.class, BigInteger.class, BigDecimal.class, Period.class);

	/**
	 * Static fields are initialized in textual order, so this list must stay below every predicate
	 * it names; if it were moved above them, it would hold nulls. iteratorTypes is not in the
	 * list, so an iterator alone does not count as basic.
	 */
	static final List<Predicate<ITypeBinding>> allTypePredicates = Collections.unmodifiableList(Arrays.asList(
			TypePredicates.primitiveArrayTypes,
			TypePredicates.stringTypes,
			TypePredicates.iterableTypes,
			TypePredicates.mapTypes,
			TypePredicates.streamTypes,
			TypePredicates.predicateTypes,
			TypePredicates.optionalTypes,
			TypePredicates.fileTypes,
			TypePredicates.pathTypes,
			TypePredicates.dateTypes,
			TypePredicates.commonJavaTypes));

	/**
	 * @param binding
	 *            the type binding to test
	 * @return {@code true} if the type binding is a basic type
	 */
	static boolean isBasicType(ITypeBinding binding) {
		// Primitives are accepted before any predicate runs; otherwise the first matching kind
		// ends the search.
		return binding.isPrimitive() || allTypePredicates.stream()
			.anyMatch(predicate -> predicate.test(binding));
	}

	static boolean isIterable(ITypeBinding binding) {
		// A binding that matches Iterable by content is accepted at once; the package test is a
		// second chance.
		if (AnnotationMatcher.isContentOfType(binding, Iterable.class.getName())) {
			return true;
		}
		IPackageBinding pkg = binding.getPackage();
		// A binding without a package, such as a primitive or array binding in JDT, is rejected
		// here before getName could be called on null.
		if (pkg == null) {
			return false;
		}
		// The fallback applies only inside java.util, so a type from another package can pass only
		// through the first check.
		if (pkg.getName()
			.equals(javaUtilPackage)
				&& AnnotationMatcher.matchesAnyType(binding, Arrays.asList(Iterable.class.getName()))) {
			return true;
		}
		return false;
	}

	static boolean isCollection(ITypeBinding binding) {
		// Same two-step check as isIterable, against Collection; no constant in allTypePredicates
		// uses it.
		if (AnnotationMatcher.isContentOfType(binding, Collection.class.getName())) {
			return true;
		}
		IPackageBinding pkg = binding.getPackage();
		if (pkg == null) {
			return false;
		}
		if (pkg.getName()
			.equals(javaUtilPackage)
				&& AnnotationMatcher.matchesAnyType(binding, Arrays.asList(Collection.class.getName()))) {
			return true;
		}
		return false;
	}

	static boolean isMap(ITypeBinding binding) {
		// Same two-step check as isIterable, against Map.
		if (AnnotationMatcher.isContentOfType(binding, Map.class.getName())) {
			return true;
		}
		IPackageBinding pkg = binding.getPackage();
		if (pkg == null) {
			return false;
		}
		if (pkg.getName()
			.equals(javaUtilPackage)
				&& AnnotationMatcher.matchesAnyType(binding, Arrays.asList(Map.class.getName()))) {
			return true;
		}
		return false;
	}

	static boolean isIterator(ITypeBinding binding) {
		// Same two-step check as isIterable, against Iterator.
		if (AnnotationMatcher.isContentOfType(binding, Iterator.class.getName())) {
			return true;
		}
		IPackageBinding pkg = binding.getPackage();
		if (pkg == null) {
			return false;
		}
		if (pkg.getName()
			.equals(javaUtilPackage)
				&& AnnotationMatcher.matchesAnyType(binding, Arrays.asList(Iterator.class.getName()))) {
			return true;
		}
		return false;
	}

	/**
	 * The names cover the primitives except boolean, their wrappers and Object. Only one- and
	 * two-dimensional arrays match: for int[][] the dimension count is 2, and the component of the
	 * component is int, while a three-dimensional array is rejected. The dimension test runs
	 * first, so getComponentType is never called on a type that is not an array.
	 */
	public static Predicate<ITypeBinding> primitiveArrayType() {
		// @formatter:off
		final List<String> names = Stream
				.of(byte.class, char.class, short.class, int.class, long.class, float.class, double.class,
					Short.class, Integer.class, Long.class, Byte.class, Character.class, Float.class, Double.class,
					Object.class)
				.map(Class::getName)
				.collect(Collectors.toList());
		// @formatter:on
		return binding -> (binding.getDimensions() == 1
				&& AnnotationMatcher.isContentOfTypes(binding.getComponentType(), names))
				||
				(binding.getDimensions() == 2
						&& AnnotationMatcher.isContentOfTypes(binding.getComponentType()
							.getComponentType(),
								names));
	}

	/**
	 * A single class is checked with isContentOfType, several with isContentOfTypes. The names are
	 * computed once, when the predicate is built, not on each test.
	 */
	static Predicate<ITypeBinding> typeMatcher(Class<?>... classes) {
		if (classes.length == 1) {
			return binding -> AnnotationMatcher.isContentOfType(binding, classes[0].getName());
		}
		List<String> names = Stream.of(classes)
			.map(Class::getName)
			.collect(Collectors.toList());
		return binding -> AnnotationMatcher.isContentOfTypes(binding, names);
	}

	/**
	 * Private, so the class, which holds only static members, cannot be instantiated.
	 */
	private TypePredicates() {
	}
}
