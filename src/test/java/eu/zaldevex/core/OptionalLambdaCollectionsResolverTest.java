/*
 * Checks lambda, comparator, map and collection resolvers by parsing a source, letting the
 * resolver visit it and looking at the markers and the rewritten source together. run() does the
 * parse, visit and rewrite and returns both in a Run, whose previews() and offsets() keep marker
 * order so a whole list can be compared at once. source() wraps member text in a class in package
 * d2 with wildcard imports of java.util, concurrent, function and stream, so those types resolve
 * without per-test imports. Tests usually check the reported cases, then a nested or differing
 * variant, then inputs that must raise no marker.
 */
package eu.zaldevex.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jdt.core.dom.CompilationUnit;
import org.junit.jupiter.api.Test;

import eu.zaldevex.TestWorkspace;
import eu.zaldevex.rules.api.AbstractASTRuleVisitor;
import eu.zaldevex.rules.api.RuleResult2;

/**
 * The lambda, comparator, map and collection resolvers: their markers and, where no rule runs
 * their visitor, the source their rewrite gives.
 */
@SuppressWarnings("nls")
class OptionalLambdaCollectionsResolverTest {

	/** The markers of a run and the source its rewrite gives. */
	private record Run(List<RuleResult2> markers, String fixed) {

		/**
		 * Keeps marker order, so comparing with List.of also checks the order in which cases are
		 * reported.
		 */
		List<String> previews() {
			return markers.stream()
				.map(RuleResult2::getCodePreview)
				.collect(Collectors.toList());
		}

		List<Integer> offsets() {
			return markers.stream()
				.map(RuleResult2::getOffset)
				.collect(Collectors.toList());
		}
	}

	/**
	 * Visiting must happen before the markers and rewrite are read.
	 */
	private static Run run(AbstractASTRuleVisitor resolver, String source) throws Exception {
		CompilationUnit astRoot = TestWorkspace.parse(source);
		astRoot.accept(resolver);
		return new Run(resolver.getMarkerEvents(), TestWorkspace.rewrite(astRoot, resolver.getASTRewrite()));
	}

	/** A class of the given name in package d2, importing java.util and some subpackages, with the given members. */
	private static String source(String typeName, String members) {
		// The class body starts after "{\n" and members should carry their own indentation.
		return "package d2;\nimport java.util.*;\nimport java.util.concurrent.*;\nimport java.util.function.*;\nimport java.util.stream.*;\nclass "
				+ typeName + " {\n" + members + "\n}\n";
	}

	/**
	 * Each of the three lambdas maps to its method reference: a println call, a constructor, and
	 * an instance method on the parameter.
	 */
	@Test
	void lambdaToMethodReference() throws Exception {
		String source = source("MethodRef", "\tvoid m(List<String> list) {\n"
				+ "\t\tlist.forEach(x -> System.out.println(x));\n"
				+ "\t\tSupplier<List<String>> s = () -> new ArrayList<>();\n"
				+ "\t\tFunction<String, Integer> f = t -> t.length();\n\t}");
		Run run = run(new LambdaToMethodReferenceResolver(node -> true), source);
		assertEquals(List.of("System.out::println", "ArrayList::new", "String::length"), run.previews());
		assertEquals(source.indexOf("x -> System"), run.markers()
			.get(0)
			.getOffset());
		// The highlight length is checked separately from the offset.
		assertEquals(19, run.markers()
			.get(0)
			.getHighlightLength());
		assertEquals(source.replace("x -> System.out.println(x)", "System.out::println")
			.replace("() -> new ArrayList<>()", "ArrayList::new")
			.replace("t -> t.length()", "String::length"), run.fixed());
		// A lambda inside an anonymous class that calls the enclosing class's handle(t) must yield
		// no marker.
		String anonymous = source("MethodRefAnonymous", "\tvoid handle(String t) {}\n"
				+ "\tRunnable r = new Runnable() { public void run() { List<String> tasks = null; tasks.forEach(t -> handle(t)); } };");
		assertEquals(0, run(new LambdaToMethodReferenceResolver(node -> true), anonymous).markers()
			.size());
	}

	@Test
	void statementLambdaToExpression() throws Exception {
		String source = source("StatementLambda", "\tFunction<Integer, Integer> f = x -> { return x + 1; };");
		Run run = run(new StatementLambdaToExpressionResolver(node -> true), source);
		assertEquals(List.of(source.indexOf("x -> {")), run.offsets());
	}

	/**
	 * An anonymous Runnable with a single run() is reported at "new Runnable", and the preview is
	 * the block lambda.
	 */
	@Test
	void functionalInterface() throws Exception {
		String source = source("Anonymous",
				"\tRunnable r = new Runnable() { public void run() { go(); } };\n\tvoid go() {}");
		Run run = run(new FunctionalInterfaceResolver(node -> true), source);
		assertEquals(List.of(source.indexOf("new Runnable")), run.offsets());
		assertEquals("() -> {\n  go();\n}\n", run.previews()
			.get(0));
		// A body that reads the length of an array returned by a call is still reported.
		String arrayLength = source("AnonymousArrayLength",
				"\tRunnable r = new Runnable() { public void run() { go(names().length); } };\n\tvoid go(int n) {}\n\tString[] names() { return null; }");
		assertEquals(List.of(arrayLength.indexOf("new Runnable")), run(new FunctionalInterfaceResolver(node -> true), arrayLength).offsets());
	}

	/**
	 * getAge returns Integer, so that comparator uses comparingInt. Because it compares b against
	 * a, it also gets .reversed(). The plain a/b and b/a comparisons become naturalOrder() and
	 * reverseOrder().
	 */
	@Test
	void useComparatorMethods() throws Exception {
		String source = source("Comparators", "\tString getName() { return \"\"; }\n"
				+ "\tInteger getAge() { return 0; }\n"
				+ "\tComparator<Comparators> byName = (a, b) -> a.getName().compareTo(b.getName());\n"
				+ "\tComparator<Comparators> byAge = (a, b) -> b.getAge().compareTo(a.getAge());\n"
				+ "\tComparator<String> natural = (a, b) -> a.compareTo(b);\n"
				+ "\tComparator<String> reverse = (a, b) -> b.compareTo(a);");
		Run run = run(new UseComparatorMethodsResolver(node -> true), source);
		assertEquals(List.of("Comparator.comparing(Comparators::getName)",
				"Comparator.comparingInt(Comparators::getAge).reversed()", "Comparator.naturalOrder()",
				"Comparator.reverseOrder()"), run.previews());
		assertEquals(List.of(source.indexOf("(a, b) -> a.getName"), source.indexOf("(a, b) -> b.getAge"),
				source.indexOf("(a, b) -> a.compareTo"), source.indexOf("(a, b) -> b.compareTo")), run.offsets());
		assertEquals(source.replace("(a, b) -> a.getName().compareTo(b.getName())",
				"Comparator.comparing(Comparators::getName)")
			.replace("(a, b) -> b.getAge().compareTo(a.getAge())",
					"Comparator.comparingInt(Comparators::getAge).reversed()")
			.replace("(a, b) -> a.compareTo(b)", "Comparator.naturalOrder()")
			.replace("(a, b) -> b.compareTo(a)", "Comparator.reverseOrder()"), run.fixed());
		// When getName declares the unresolved type Missing, no marker is raised.
		String unresolved = source("ComparatorsUnresolved", "\tString getName() throws Missing { return \"\"; }\n"
				+ "\tComparator<ComparatorsUnresolved> byName = (a, b) -> a.getName().compareTo(b.getName());");
		assertEquals(0, run(new UseComparatorMethodsResolver(node -> true), unresolved).markers()
			.size());
	}

	/**
	 * A get followed by a null check and default becomes getOrDefault. The marker sits on
	 * map.get(k), and the rewrite drops the if statement.
	 */
	@Test
	void mapGetOrDefault() throws Exception {
		String source = source("GetOrDefault", "\tString m(Map<String, String> map, String k) {\n"
				+ "\t\tString v = map.get(k);\n\t\tif (v == null) v = \"d\";\n\t\treturn v;\n\t}");
		Run run = run(new MapGetOrDefaultResolver(node -> true), source);
		assertEquals(List.of("map.getOrDefault(k,\"d\")"), run.previews());
		assertEquals(List.of(source.indexOf("map.get(k)")), run.offsets());
		assertEquals(source.replace("map.get(k);\n\t\tif (v == null) v = \"d\";", "map.getOrDefault(k, \"d\");"),
				run.fixed());
		// The same pattern inside a forEach lambda is still reported.
		String nested = source("GetOrDefaultNested", "\tvoid m(Map<String, String> map, List<String> keys) {\n"
				+ "\t\tkeys.forEach(k -> { String v = map.get(k); if (v == null) v = \"d\"; });\n\t}");
		assertEquals(List.of(nested.indexOf("map.get(k)")), run(new MapGetOrDefaultResolver(node -> true), nested).offsets());
	}

	/**
	 * The marker sits on map.put, while the rewrite replaces the whole if statement.
	 */
	@Test
	void putIfAbsent() throws Exception {
		String source = source("PutIfAbsent", "\tvoid m(Map<String, String> map, String k, String v) {\n"
				+ "\t\tif (!map.containsKey(k)) { map.put(k, v); }\n\t}");
		Run run = run(new PutIfAbsentResolver(node -> true), source);
		assertEquals(List.of(source.indexOf("map.put(")), run.offsets());
		assertEquals(List.of("map.putIfAbsent(k,v);\n"), run.previews());
		assertEquals(source.replace("if (!map.containsKey(k)) { map.put(k, v); }", "map.putIfAbsent(k, v);"),
				run.fixed());
	}

	/**
	 * removeAll with the collection itself as argument becomes clear().
	 */
	@Test
	void collectionRemoveAll() throws Exception {
		String source = source("RemoveAll", "\tvoid m(List<String> c) { c.removeAll(c); }");
		Run run = run(new CollectionRemoveAllResolver(node -> true), source);
		assertEquals(List.of("c.clear()"), run.previews());
		assertEquals(List.of(source.indexOf("c.removeAll")), run.offsets());
		assertEquals(source.replace("c.removeAll(c)", "c.clear()"), run.fixed());
		String nested = source("RemoveAllNested", "\tvoid m(List<String> c) { List.of(1).forEach(i -> { c.removeAll(c); }); }");
		assertEquals(List.of(nested.indexOf("c.removeAll")), run(new CollectionRemoveAllResolver(node -> true), nested).offsets());
		// When the boolean result of removeAll is used, clear() (which returns void) cannot
		// replace it, and no marker is raised.
		String used = source("RemoveAllUsed", "\tvoid m(List<String> words) { boolean changed = words.removeAll(words); }");
		assertEquals(0, run(new CollectionRemoveAllResolver(node -> true), used).markers()
			.size());
	}

	/**
	 * Only the standalone call is reported; the one whose result is assigned to changed is not.
	 */
	@Test
	void replaceSetRemoveAllWithForEach() throws Exception {
		String source = source("SetRemoveAll", "\tvoid m(Set<String> set, List<String> list) {\n"
				+ "\t\tset.removeAll(list);\n\t\tboolean changed = set.removeAll(list);\n\t}");
		Run run = run(new ReplaceSetRemoveAllWithForEachResolver(node -> true), source);
		assertEquals(List.of(source.indexOf("set.removeAll")), run.offsets());
	}

	/**
	 * The previews are only the method names. The rewrite adds the Collections import right after
	 * the List import.
	 */
	@Test
	void useCollectionsSingletonList() throws Exception {
		String source = "package d2;\nimport java.util.Arrays;\nimport java.util.List;\nclass SingletonList {\n"
				+ "\tList<String> one = Arrays.asList(\"a\");\n\tList<String> none = Arrays.asList();\n}\n";
		Run run = run(new UseCollectionsSingletonListResolver(node -> true), source);
		assertEquals(List.of("singletonList", "emptyList"), run.previews());
		assertEquals(List.of(source.indexOf("Arrays.asList(\""), source.indexOf("Arrays.asList()")), run.offsets());
		assertEquals(source.replace("import java.util.List;\n", "import java.util.List;\nimport java.util.Collections;\n")
			.replace("Arrays.asList(\"a\")", "Collections.singletonList(\"a\")")
			.replace("Arrays.asList()", "Collections.emptyList()"), run.fixed());
		String nested = "package d2;\nimport java.util.Arrays;\nclass SingletonListNested {\n"
				+ "\tString s = String.valueOf(Arrays.asList(\"a\"));\n}\n";
		assertEquals(List.of(nested.indexOf("Arrays.asList")), run(new UseCollectionsSingletonListResolver(node -> true), nested).offsets());
	}

	/**
	 * Both an unmodifiable wrapper around Arrays.asList and one around a double-brace HashMap
	 * become the List.of and Map.of factories.
	 */
	@Test
	void collectionsFactoryMethods() throws Exception {
		String source = source("FactoryMethods", "\tList<String> list = Collections.unmodifiableList(Arrays.asList(\"a\", \"b\"));\n"
				+ "\tMap<String, String> map = Collections.unmodifiableMap(new HashMap<>() {{ put(\"k\", \"v\"); }});");
		Run run = run(new CollectionsFactoryMethodsResolver(node -> true), source);
		assertEquals(List.of("List.of(\"a\",\"b\")", "Map.of(\"k\",\"v\")"), run.previews());
		assertEquals(List.of(source.indexOf("Collections.unmodifiableList"), source.indexOf("Collections.unmodifiableMap")),
				run.offsets());
		assertEquals(source.replace("Collections.unmodifiableList(Arrays.asList(\"a\", \"b\"))", "List.of(\"a\", \"b\")")
			.replace("Collections.unmodifiableMap(new HashMap<>() {{ put(\"k\", \"v\"); }})", "Map.of(\"k\", \"v\")"),
				run.fixed());
		String nested = source("FactoryMethodsNested", "\tString s = String.valueOf(Collections.unmodifiableList(Arrays.asList(\"a\")));");
		assertEquals(List.of("List.of(\"a\")"), run(new CollectionsFactoryMethodsResolver(node -> true), nested).previews());
	}

	/**
	 * Only NAMES is wrapped, because OTHERS has add called on it in m().
	 */
	@Test
	void immutableStaticFinalCollections() throws Exception {
		String source = source("StaticFinal", "\tstatic final List<String> NAMES = new ArrayList<>();\n"
				+ "\tstatic final List<String> OTHERS = new ArrayList<>();\n"
				+ "\tint m() { OTHERS.add(\"x\"); return NAMES.size(); }");
		Run run = run(new ImmutableStaticFinalCollectionsResolver(node -> true), source);
		assertEquals(List.of(source.indexOf("NAMES =")), run.offsets());
		assertEquals(source.replace("NAMES = new ArrayList<>()", "NAMES = Collections.unmodifiableList(new ArrayList<>())"),
				run.fixed());
	}

	/**
	 * An addAll straight after creating an empty list is reported at l.addAll.
	 */
	@Test
	void removeCollectionAddAll() throws Exception {
		String source = source("AddAll", "\tList<String> m(List<String> src) {\n"
				+ "\t\tList<String> l = new ArrayList<>();\n\t\tl.addAll(src);\n\t\treturn l;\n\t}");
		Run run = run(new RemoveCollectionAddAllResolver(node -> true), source);
		assertEquals(List.of(source.indexOf("l.addAll")), run.offsets());
	}

	/**
	 * Only the first collect is reported, since its list is only iterated; u is changed later by
	 * add.
	 */
	@Test
	void replaceStreamCollectByToList() throws Exception {
		String source = source("CollectToList", "\tvoid m(Stream<String> s, Stream<String> t) {\n"
				+ "\t\tList<String> l = s.collect(Collectors.toList());\n\t\tfor (String x : l) { }\n"
				+ "\t\tList<String> u = t.collect(Collectors.toList());\n\t\tu.add(\"x\");\n\t}");
		Run run = run(new ReplaceStreamCollectByToListResolver(node -> true), source);
		assertEquals(List.of("toList()"), run.previews());
		assertEquals(List.of(source.indexOf("collect")), run.offsets());
		// The marker covers just the collect call, so its length equals that text's length.
		assertEquals("collect(Collectors.toList())".length(), run.markers()
			.get(0)
			.getLength());
		// replaceFirst takes a regex, hence the escaped parentheses; only the first, s-based
		// collect is changed.
		assertEquals(source.replaceFirst("s.collect\\(Collectors.toList\\(\\)\\)", "s.toList()"), run.fixed());
	}

	/**
	 * The lambdas stay. i.toString() on Integer could only become Integer::toString, which is
	 * ambiguous between the static and the instance method. make().add(x) has a call as its
	 * receiver. The block lambda passed to submit could match either the Runnable or the Callable
	 * overload.
	 */
	@Test
	void casesLeftAlone() throws Exception {
		String lambdas = source("LeftAlone", "\tList<String> make() { return null; }\n"
				+ "\tvoid m(List<String> list, ExecutorService e) {\n"
				+ "\t\tFunction<Integer, String> ambiguous = i -> i.toString();\n"
				+ "\t\tlist.forEach(x -> make().add(x));\n"
				+ "\t\te.submit(() -> { return 1; });\n\t}");
		assertEquals(0, run(new LambdaToMethodReferenceResolver(node -> true), lambdas).markers()
			.size());
		assertEquals(0, run(new StatementLambdaToExpressionResolver(node -> true), lambdas).markers()
			.size());
		// None of these collection cases is changed. They are asList over an existing array, a
		// null element, a set literal with a duplicate, a default taken from src.remove(0), and
		// l.addAll(l) adding a list to itself.
		String collections = source("CollectionsLeftAlone", "\tString[] array = {};\n"
				+ "\tList<String> spread = Arrays.asList(array);\n"
				+ "\tList<String> withNull = Collections.unmodifiableList(Arrays.asList(\"a\", null));\n"
				+ "\tSet<String> twice = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(\"a\", \"a\")));\n"
				+ "\tString m(Map<String, String> map, List<String> src) {\n"
				+ "\t\tString v = map.get(\"k\");\n\t\tif (v == null) v = src.remove(0);\n"
				+ "\t\tList<String> l = new ArrayList<>();\n\t\tl.addAll(l);\n"
				+ "\t\treturn v;\n\t}");
		assertEquals(0, run(new UseCollectionsSingletonListResolver(node -> true), collections).markers()
			.size());
		assertEquals(0, run(new CollectionsFactoryMethodsResolver(node -> true), collections).markers()
			.size());
		assertEquals(0, run(new MapGetOrDefaultResolver(node -> true), collections).markers()
			.size());
		assertEquals(0, run(new RemoveCollectionAddAllResolver(node -> true), collections).markers()
			.size());
	}

	/**
	 * Each anonymous class stays. One uses this, one calls run() recursively, one has a second
	 * method, and one declares x where an enclosing local x already exists.
	 */
	@Test
	void anonymousClassesThatNeedTheirInstanceStay() throws Exception {
		String source = source("AnonymousLeftAlone", "\tRunnable self = new Runnable() { public void run() { this.run(); } };\n"
				+ "\tRunnable recursive = new Runnable() { public void run() { run(); } };\n"
				+ "\tRunnable twoMethods = new Runnable() { public void run() { } void other() { } };\n"
				+ "\tvoid m() {\n\t\tint x = 0;\n"
				+ "\t\tRunnable clash = new Runnable() { public void run() { int x = 1; } };\n\t}");
		assertEquals(0, run(new FunctionalInterfaceResolver(node -> true), source).markers()
			.size());
	}
}
