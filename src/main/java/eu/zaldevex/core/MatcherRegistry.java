/*
 * Builds a fixed set of InvocationMatcher instances once, when the class is initialized. Each one
 * pairs a receiver-type predicate from TypePredicates with two maps from a source method name to
 * an AssertJ assertion name: one for the plain form and one used when the enclosing matcher is
 * isFalse. findMatcher tries them in a fixed order and returns the first whose predicate accepts
 * the receiver type. InvocationMatcher.match then looks up the invoked method's name in one of
 * that matcher's maps to build an AssertionCall. No other code holds the maps, and
 * InvocationMatcher wraps them unmodifiable, so every matcher is shared read-only across all
 * calls.
 */
package eu.zaldevex.core;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.eclipse.jdt.core.dom.ITypeBinding;

public class MatcherRegistry {
	/**
	 * Fields are initialized in textual order. Each factory builds its own fresh HashMaps, so no
	 * two matchers share a map.
	 */
	private static final InvocationMatcher stringMatcher = createStringMatcher();
	private static final InvocationMatcher collectionMatcher = createCollectionMatcher();
	private static final InvocationMatcher mapMatcher = createMapMatcher();
	private static final InvocationMatcher pathMatcher = createPathMatcher();
	private static final InvocationMatcher fileMatcher = createFileMatcher();
	private static final InvocationMatcher optionalMatcher = createOptionalMatcher();
	private static final InvocationMatcher dateMatcher = createDateMatcher();
	private static final InvocationMatcher streamMatcher = createStreamMatcher();
	private static final InvocationMatcher iteratorMatcher = createIteratorMatcher();
	private static final InvocationMatcher predicateMatcher = createPredicateMatcher();
	private static final InvocationMatcher referenceTypeMatcher = createReferenceTypeMatcher();
	private static final InvocationMatcher otherTypeMatcher = createOtherTypeMatcher();

	/**
	 * For example, s.startsWith(p) under isFalse yields doesNotStartWith with p as the expected
	 * argument. A call with more than one argument is never matched, because
	 * InvocationMatcher.match rejects it before any lookup.
	 */
	private static InvocationMatcher createStringMatcher() { 
		Map<String, String> methods = new HashMap<>();
		methods.put("equalsIgnoreCase", "isEqualToIgnoringCase"); //$NON-NLS-1$ //$NON-NLS-2$
		methods.put("startsWith", "startsWith"); //$NON-NLS-1$ //$NON-NLS-2$
		methods.put("contains", "contains"); //$NON-NLS-1$ //$NON-NLS-2$
		methods.put("endsWith", "endsWith"); //$NON-NLS-1$ //$NON-NLS-2$
		methods.put("matches", "matches"); //$NON-NLS-1$ //$NON-NLS-2$
		methods.put("isEmpty", "isEmpty"); //$NON-NLS-1$ //$NON-NLS-2$
		methods.put("isBlank", "isBlank"); //$NON-NLS-1$ //$NON-NLS-2$
		// Every key of methods also has an entry here, so each String check can be rewritten under
		// both isTrue and isFalse.
		Map<String, String> negatedMethods = new HashMap<>();
		negatedMethods.put("equalsIgnoreCase", "isNotEqualToIgnoringCase"); //$NON-NLS-1$ //$NON-NLS-2$
		negatedMethods.put("startsWith", "doesNotStartWith"); //$NON-NLS-1$ //$NON-NLS-2$
		negatedMethods.put("contains", "doesNotContain"); //$NON-NLS-1$ //$NON-NLS-2$
		negatedMethods.put("endsWith", "doesNotEndWith"); //$NON-NLS-1$ //$NON-NLS-2$
		negatedMethods.put("matches", "doesNotMatch"); //$NON-NLS-1$ //$NON-NLS-2$
		negatedMethods.put("isEmpty", "isNotEmpty"); //$NON-NLS-1$ //$NON-NLS-2$
		negatedMethods.put("isBlank", "isNotBlank"); //$NON-NLS-1$ //$NON-NLS-2$
		return new InvocationMatcher(TypePredicates.stringTypes, methods, negatedMethods);
	}

	/**
	 * Only contains and isEmpty have negated forms. Under isFalse, containsAll finds no entry and
	 * the matcher returns an empty Optional.
	 */
	private static InvocationMatcher createCollectionMatcher() { 
		Map<String, String> methods = new HashMap<>();
		methods.put("contains", "contains"); //$NON-NLS-1$ //$NON-NLS-2$
		methods.put("containsAll", "containsAll"); //$NON-NLS-1$ //$NON-NLS-2$
		methods.put("isEmpty", "isEmpty"); //$NON-NLS-1$ //$NON-NLS-2$
		Map<String, String> negatedMethods = new HashMap<>();
		negatedMethods.put("contains", "doesNotContain"); //$NON-NLS-1$ //$NON-NLS-2$
		negatedMethods.put("isEmpty", "isNotEmpty"); //$NON-NLS-1$ //$NON-NLS-2$
		return new InvocationMatcher(TypePredicates.iterableTypes, methods, negatedMethods);
	}

	/**
	 * findMatcher checks this matcher after the collection matcher. A type accepted by both
	 * predicates therefore gets the collection mappings.
	 */
	private static InvocationMatcher createMapMatcher() { 
		Map<String, String> methods = new HashMap<>();
		methods.put("containsKey", "containsKey"); //$NON-NLS-1$ //$NON-NLS-2$
		methods.put("containsValue", "containsValue"); //$NON-NLS-1$ //$NON-NLS-2$
		methods.put("isEmpty", "isEmpty"); //$NON-NLS-1$ //$NON-NLS-2$
		Map<String, String> negatedMethods = new HashMap<>();
		negatedMethods.put("containsKey", "doesNotContainKey"); //$NON-NLS-1$ //$NON-NLS-2$
		negatedMethods.put("containsValue", "doesNotContainValue"); //$NON-NLS-1$ //$NON-NLS-2$
		negatedMethods.put("isEmpty", "isNotEmpty"); //$NON-NLS-1$ //$NON-NLS-2$
		return new InvocationMatcher(TypePredicates.mapTypes, methods, negatedMethods);
	}

	/**
	 * startsWith and endsWith apply only to the overloads taking a single Path, because
	 * isApplicablePathCheck filters out the others. They have no negated entry, so under isFalse
	 * only isAbsolute is rewritten, to isRelative.
	 */
	private static InvocationMatcher createPathMatcher() { 
		Map<String, String> methods = new HashMap<>();
		methods.put("isAbsolute", "isAbsolute"); //$NON-NLS-1$//$NON-NLS-2$
		methods.put("startsWith", "startsWith"); //$NON-NLS-1$ //$NON-NLS-2$
		methods.put("endsWith", "endsWith"); //$NON-NLS-1$ //$NON-NLS-2$
		Map<String, String> negatedMethods = new HashMap<>();
		negatedMethods.put("isAbsolute", "isRelative"); //$NON-NLS-1$ //$NON-NLS-2$
		return new InvocationMatcher(TypePredicates.pathTypes, methods, negatedMethods);
	}

	/**
	 * Of the six plain checks, only isAbsolute and exists have negated forms. A negated isFile,
	 * isDirectory, canRead or canWrite finds no mapping.
	 */
	private static InvocationMatcher createFileMatcher() { 
		Map<String, String> methods = new HashMap<>();
		methods.put("exists", "exists"); //$NON-NLS-1$ //$NON-NLS-2$
		methods.put("isFile", "isFile"); //$NON-NLS-1$ //$NON-NLS-2$
		methods.put("isDirectory", "isDirectory"); //$NON-NLS-1$ //$NON-NLS-2$
		methods.put("isAbsolute", "isAbsolute"); //$NON-NLS-1$ //$NON-NLS-2$
		methods.put("canRead", "canRead"); //$NON-NLS-1$ //$NON-NLS-2$
		methods.put("canWrite", "canWrite"); //$NON-NLS-1$ //$NON-NLS-2$
		Map<String, String> negatedMethods = new HashMap<>();
		negatedMethods.put("isAbsolute", "isRelative"); //$NON-NLS-1$ //$NON-NLS-2$
		negatedMethods.put("exists", "doesNotExist"); //$NON-NLS-1$ //$NON-NLS-2$
		return new InvocationMatcher(TypePredicates.fileTypes, methods, negatedMethods);
	}

	/**
	 * The two methods are each other's negation, so o.isPresent() under isFalse maps to isEmpty
	 * and the reverse.
	 */
	private static InvocationMatcher createOptionalMatcher() { 
		Map<String, String> methods = new HashMap<>();
		methods.put("isEmpty", "isEmpty"); //$NON-NLS-1$ //$NON-NLS-2$
		methods.put("isPresent", "isPresent"); //$NON-NLS-1$ //$NON-NLS-2$
		Map<String, String> negatedMethods = new HashMap<>();
		negatedMethods.put("isEmpty", "isPresent"); //$NON-NLS-1$ //$NON-NLS-2$
		negatedMethods.put("isPresent", "isEmpty"); //$NON-NLS-1$ //$NON-NLS-2$
		return new InvocationMatcher(TypePredicates.optionalTypes, methods, negatedMethods);
	}

	/**
	 * Both the after/before pair and the isAfter/isBefore pair map to the same assertions.
	 * Negation is not strict: not after means before or equal, so after under isFalse becomes
	 * isBeforeOrEqualTo.
	 */
	private static InvocationMatcher createDateMatcher() { 
		Map<String, String> methods = new HashMap<>();
		methods.put("after", "isAfter"); //$NON-NLS-1$ //$NON-NLS-2$
		methods.put("before", "isBefore"); //$NON-NLS-1$ //$NON-NLS-2$
		methods.put("isAfter", "isAfter"); //$NON-NLS-1$ //$NON-NLS-2$
		methods.put("isBefore", "isBefore"); //$NON-NLS-1$ //$NON-NLS-2$
		Map<String, String> negatedMethods = new HashMap<>();
		negatedMethods.put("after", "isBeforeOrEqualTo"); //$NON-NLS-1$ //$NON-NLS-2$
		negatedMethods.put("before", "isAfterOrEqualTo"); //$NON-NLS-1$ //$NON-NLS-2$
		negatedMethods.put("isAfter", "isBeforeOrEqualTo"); //$NON-NLS-1$ //$NON-NLS-2$
		negatedMethods.put("isBefore", "isAfterOrEqualTo"); //$NON-NLS-1$ //$NON-NLS-2$
		return new InvocationMatcher(TypePredicates.dateTypes, methods, negatedMethods);
	}

	/**
	 * anyMatch and noneMatch swap under negation. allMatch has no negated entry, so under isFalse
	 * it is not matched.
	 */
	private static InvocationMatcher createStreamMatcher() { 
		Map<String, String> methods = new HashMap<>();
		methods.put("allMatch", "allMatch"); //$NON-NLS-1$ //$NON-NLS-2$
		methods.put("anyMatch", "anyMatch"); //$NON-NLS-1$ //$NON-NLS-2$
		methods.put("noneMatch", "noneMatch"); //$NON-NLS-1$ //$NON-NLS-2$
		Map<String, String> negatedMethods = new HashMap<>();
		negatedMethods.put("anyMatch", "noneMatch"); //$NON-NLS-1$ //$NON-NLS-2$
		negatedMethods.put("noneMatch", "anyMatch"); //$NON-NLS-1$ //$NON-NLS-2$
		return new InvocationMatcher(TypePredicates.streamTypes, methods, negatedMethods);
	}

	private static InvocationMatcher createIteratorMatcher() { 
		Map<String, String> methods = new HashMap<>();
		methods.put("hasNext", "hasNext"); //$NON-NLS-1$ //$NON-NLS-2$
		Map<String, String> negatedMethods = new HashMap<>();
		negatedMethods.put("hasNext", "isExhausted"); //$NON-NLS-1$ //$NON-NLS-2$
		return new InvocationMatcher(TypePredicates.iteratorTypes, methods, negatedMethods);
	}

	/**
	 * The single argument of test is passed on as the value for accepts or rejects.
	 */
	private static InvocationMatcher createPredicateMatcher() { 
		Map<String, String> methods = new HashMap<>();
		methods.put("test", "accepts"); //$NON-NLS-1$ //$NON-NLS-2$
		Map<String, String> negatedMethods = new HashMap<>();
		negatedMethods.put("test", "rejects"); //$NON-NLS-1$ //$NON-NLS-2$
		return new InvocationMatcher(TypePredicates.predicateTypes, methods, negatedMethods);
	}

	/**
	 * Both maps are empty, so the only call this matcher can rewrite is equals, which
	 * InvocationMatcher.match handles before any map lookup. For a primitive-array receiver,
	 * matchEquals picks isSameAs or isNotSameAs.
	 */
	private static InvocationMatcher createReferenceTypeMatcher() { 
		return new InvocationMatcher(TypePredicates.primitiveArrayTypes, new HashMap<>(), new HashMap<>());
	}

	/**
	 * Also empty maps: receivers that reach this matcher only get equals rewritten, to isEqualTo
	 * or isNotEqualTo.
	 */
	private static InvocationMatcher createOtherTypeMatcher() { 
		return new InvocationMatcher(TypePredicates.commonJavaTypes, new HashMap<>(), new HashMap<>());
	}

	/**
	 * When several predicates accept a type, the order decides: the first hit returns. For
	 * example, a receiver accepted by both stringTypes and commonJavaTypes gets the String
	 * mappings. An empty result means no predicate accepted the type.
	 */
	static Optional<InvocationMatcher> findMatcher(ITypeBinding receiverType) {
		if (stringMatcher.isReceiverType(receiverType)) {
			return Optional.of(stringMatcher);
		}
		if (collectionMatcher.isReceiverType(receiverType)) {
			return Optional.of(collectionMatcher);
		}
		if (mapMatcher.isReceiverType(receiverType)) {
			return Optional.of(mapMatcher);
		}
		if (pathMatcher.isReceiverType(receiverType)) {
			return Optional.of(pathMatcher);
		}
		if (fileMatcher.isReceiverType(receiverType)) {
			return Optional.of(fileMatcher);
		}
		if (optionalMatcher.isReceiverType(receiverType)) {
			return Optional.of(optionalMatcher);
		}
		if (dateMatcher.isReceiverType(receiverType)) {
			return Optional.of(dateMatcher);
		}
		if (streamMatcher.isReceiverType(receiverType)) {
			return Optional.of(streamMatcher);
		}
		if (iteratorMatcher.isReceiverType(receiverType)) {
			return Optional.of(iteratorMatcher);
		}
		if (predicateMatcher.isReceiverType(receiverType)) {
			return Optional.of(predicateMatcher);
		}
		if (referenceTypeMatcher.isReceiverType(receiverType)) {
			return Optional.of(referenceTypeMatcher);
		}
		if (otherTypeMatcher.isReceiverType(receiverType)) {
			return Optional.of(otherTypeMatcher);
		}
		return Optional.empty();
	}

	private MatcherRegistry() {
		// not called as static utility class
	}
	

}
