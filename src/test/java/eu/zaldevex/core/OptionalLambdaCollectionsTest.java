/*
 * Tests four Optional rewrites, the collection isEmpty rewrite and the List.sort rewrite through
 * their rules, and checks the markers their resolvers report. Each rule test takes the output of
 * TestWorkspace.apply and compares it with the input after a plain string replace of the one
 * changed statement, so all other text must come back unchanged. Each resolver test parses the
 * source and visits it with a filter that accepts every node. It then checks each marker's
 * resolver name, offset, length and, where asked, code preview. The Optional sources come from
 * optionalSource, which wraps one statement in a method taking an Optional<String>.
 */
package eu.zaldevex.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.eclipse.jdt.core.dom.CompilationUnit;
import org.junit.jupiter.api.Test;

import eu.zaldevex.TestWorkspace;
import eu.zaldevex.rules.api.AbstractASTRuleVisitor;
import eu.zaldevex.rules.api.RuleResult2;

/**
 * The Optional rules, UseIsEmptyOnCollections and UseListSort, with their resolvers.
 */
@SuppressWarnings("nls")
class OptionalLambdaCollectionsTest {

	/**
	 * Its one %s is the class name, and each test passes a different name.
	 */
	private static final String OPTIONAL_HEAD = "package d1;\nimport java.util.Optional;\nclass %s {\n";

	/**
	 * Declares use(String) and fallback() so the bodies before and after the rewrite call methods
	 * that exist in the class.
	 */
	private static final String OPTIONAL_TAIL = "\tvoid use(String s) {}\n\tvoid fallback() {}\n}\n";

	/** A class of the given name whose method m(Optional<String> opt) has the given body. */
	private static String optionalSource(String typeName, String body) {
		// For body X this yields the head, then void m(Optional<String> opt) {, X on its own line
		// indented by two tabs, the closing brace and the tail.
		return String.format(OPTIONAL_HEAD, typeName) + "\tvoid m(Optional<String> opt) {\n\t\t" + body + "\n\t}\n"
				+ OPTIONAL_TAIL;
	}

	/** Runs the resolver on the source; returns its markers. */
	static List<RuleResult2> markers(AbstractASTRuleVisitor resolver, String source) throws Exception {
		// Parses the source and lets the resolver visit the whole unit, then reads the markers it
		// collected; callers here pass a new resolver for each source.
		CompilationUnit astRoot = TestWorkspace.parse(source);
		astRoot.accept(resolver);
		return resolver.getMarkerEvents();
	}

	@Test
	void optionalFilterMovesTheConditionIntoFilter() throws Exception {
		// The if is the only statement in the lambda block, so its condition moves into filter and
		// the block keeps just the if's body.
		String source = optionalSource("Filter", "opt.ifPresent(s -> { if (s.isEmpty()) { use(s); } });");
		assertEquals(source.replace("opt.ifPresent(s -> { if (s.isEmpty()) { use(s); } });",
				"opt.filter(s -> s.isEmpty()).ifPresent(s -> { use(s); });"),
				TestWorkspace.apply(new OptionalFilterRule(), source));
	}

	@Test
	void optionalFilterKeepsTheCommentsOfTheDroppedBlock() throws Exception {
		// A comment in the block that is dropped is expected on its own line above the rewritten
		// statement, at that statement's indentation.
		String source = optionalSource("FilterComments", "opt.ifPresent(s -> { /* a */ if (s.isEmpty()) { use(s); } });");
		assertEquals(source.replace("opt.ifPresent(s -> { /* a */ if (s.isEmpty()) { use(s); } });",
				"/* a */\n\t\topt.filter(s -> s.isEmpty()).ifPresent(s -> { use(s); });"),
				TestWorkspace.apply(new OptionalFilterRule(), source));
	}

	@Test
	void optionalMapMovesTheLeadingDeclarationIntoMap() throws Exception {
		// The first statement declares n from u, so u.trim() moves into map and n becomes the next
		// lambda's parameter; the one remaining statement becomes an expression lambda without
		// braces.
		String source = optionalSource("Map", "opt.ifPresent(u -> { String n = u.trim(); use(n); });");
		assertEquals(source.replace("opt.ifPresent(u -> { String n = u.trim(); use(n); });",
				"opt.map(u -> u.trim()).ifPresent(n -> use(n));"), TestWorkspace.apply(new OptionalMapRule(), source));
	}

	@Test
	void optionalIfPresentReplacesTheIf() throws Exception {
		// opt.get() in the then-block is replaced by the lambda parameter, which is named string
		// here.
		String source = optionalSource("IfPresent", "if (opt.isPresent()) { use(opt.get()); }");
		assertEquals(source.replace("if (opt.isPresent()) { use(opt.get()); }", "opt.ifPresent(string -> use(string));"),
				TestWorkspace.apply(new OptionalIfPresentRule(), source));
	}

	@Test
	void optionalIfPresentOrElseReplacesTheIfElse() throws Exception {
		// The else block becomes the second argument, a lambda that takes no parameters.
		String source = optionalSource("OrElse", "if (opt.isPresent()) { use(opt.get()); } else { fallback(); }");
		assertEquals(source.replace("if (opt.isPresent()) { use(opt.get()); } else { fallback(); }",
				"opt.ifPresentOrElse(string -> use(string), () -> fallback());"),
				TestWorkspace.apply(new OptionalIfPresentOrElseRule(), source));
	}

	@Test
	void useIsEmptyReplacesSizeComparedWithZero() throws Exception {
		String source = "package d1;\nimport java.util.List;\nclass IsEmpty {\n"
				+ "\tboolean m(List<String> list) { if (list.size() == 0) { return true; } return false; }\n}\n";
		assertEquals(source.replace("list.size() == 0", "list.isEmpty()"),
				TestWorkspace.apply(new UseIsEmptyOnCollectionsRule(), source));
	}

	@Test
	void useListSortCallsSortOnTheList() throws Exception {
		// Collections.sort(list, cmp) becomes a sort call on the list with the comparator as its
		// only argument.
		String source = "package d1;\nimport java.util.*;\nclass Sort {\n"
				+ "\tvoid m(List<String> list, Comparator<String> cmp) { Collections.sort(list, cmp); }\n}\n";
		assertEquals(source.replace("Collections.sort(list, cmp);", "list.sort(cmp);"),
				TestWorkspace.apply(new UseListSortRule(), source));
		String cast = "package d1;\nimport java.util.*;\nclass SortCast {\n"
				+ "\tvoid m(Object obj, Comparator<String> order) { Collections.sort((List<String>) obj, order); }\n}\n";
		// A cast receiver gets parentheses, because a method call binds tighter than a cast, and
		// (List<String>) obj.sort(order) would call sort on obj.
		assertEquals(cast.replace("Collections.sort((List<String>) obj, order);", "((List<String>) obj).sort(order);"),
				TestWorkspace.apply(new UseListSortRule(), cast));
	}

	@Test
	void optionalResolversMarkWhatTheirRulesRewrite() throws Exception {
		String filter = optionalSource("FilterMarker", "opt.ifPresent(s -> { if (s.isEmpty()) { use(s); } });");
		// For the lambda-based rules the marker spans the whole lambda argument, from its
		// parameter to its closing brace.
		assertMarker(markers(new OptionalFilterResolver(node -> true), filter), "OptionalFilterResolver",
				filter.indexOf("s -> {"), "s -> { if (s.isEmpty()) { use(s); } }".length());
		String ifPresent = optionalSource("IfPresentMarker", "if (opt.isPresent()) { use(opt.get()); }");
		// For the if-based rules the marker spans only the isPresent() condition.
		assertMarker(markers(new OptionalIfPresentResolver(node -> true), ifPresent), "OptionalIfPresentResolver",
				ifPresent.indexOf("opt.isPresent()"), "opt.isPresent()".length());
		String map = optionalSource("MapMarker", "opt.ifPresent(u -> { String n = u.trim(); use(n); });");
		assertMarker(markers(new OptionalMapResolver(node -> true), map), "OptionalMapResolver", map.indexOf("u -> {"),
				"u -> { String n = u.trim(); use(n); }".length());
		String orElse = optionalSource("OrElseMarker", "if (opt.isPresent()) { use(opt.get()); } else { fallback(); }");
		assertMarker(markers(new OptionalIfPresentOrElseResolver(node -> true), orElse),
				"OptionalIfPresentOrElseResolver", orElse.indexOf("opt.isPresent()"), "opt.isPresent()".length());
	}

	/**
	 * Requires exactly one marker, then checks its resolver name, offset and length.
	 */
	private static void assertMarker(List<RuleResult2> markers, String resolverName, int offset, int length) {
		assertEquals(1, markers.size());
		assertEquals(resolverName, markers.get(0)
			.getResolverName());
		assertEquals(offset, markers.get(0)
			.getOffset());
		assertEquals(length, markers.get(0)
			.getLength());
	}

	@Test
	void isEmptyAndListSortResolversMarkTheirMatches() throws Exception {
		// One source holds a sort call and three comparisons: size() == 0, zero compared with a
		// String length, and size() != 0.
		String source = "package d1;\nimport java.util.*;\nclass Markers {\n"
				+ "\tboolean m(List<String> list, String s, Comparator<String> cmp) {\n"
				+ "\t\tCollections.sort(list, cmp);\n"
				+ "\t\treturn list.size() == 0 || 0 == s.length() || list.size() != 0;\n\t}\n}\n";
		List<RuleResult2> isEmpty = markers(new UseIsEmptyOnCollectionsResolver(node -> true), source);
		// Two markers are expected, for list.size() == 0 and for 0 == s.length(), so a zero on the
		// left and String.length() are matched as well; list.size() != 0 gets no marker.
		assertEquals(2, isEmpty.size());
		assertEquals(source.indexOf("list.size() == 0"), isEmpty.get(0)
			.getOffset());
		// The preview shows the replacement in its surrounding code rather than alone.
		assertEquals("list.isEmpty() || 0 == s.length()", isEmpty.get(0)
			.getCodePreview());
		assertEquals("0 == s.length()".length(), isEmpty.get(1)
			.getLength());
		assertMarker(markers(new UseListSortResolver(node -> true), source), "UseListSortResolver",
				source.indexOf("Collections.sort"), "Collections.sort(list, cmp)".length());
		String argument = "package d1;\nimport java.util.*;\nclass MarkersArgument {\n"
				+ "\tString m(List<String> list) { return String.valueOf(list.size() == 0); }\n}\n";
		// When the comparison is a method argument, the preview is the whole enclosing call.
		assertEquals("String.valueOf(list.isEmpty())", markers(new UseIsEmptyOnCollectionsResolver(node -> true), argument)
			.get(0)
			.getCodePreview());
	}

	@Test
	void ifPresentCasesLeftAloneOrRenamed() throws Exception {
		// Four ifs expected to stay as written: a body that only calls get(), a body with another
		// statement before the use, a body that returns, and a negated condition.
		String left = String.format(OPTIONAL_HEAD, "IfPresentLeftAlone") + "\tvoid m(Optional<String> opt, int n) {\n"
				+ "\t\tif (opt.isPresent()) { opt.get(); }\n"
				+ "\t\tif (opt.isPresent()) { n++; use(opt.get()); }\n"
				+ "\t\tif (opt.isPresent()) { use(opt.get()); return; }\n"
				+ "\t\tif (!opt.isPresent()) { use(opt.get()); }\n\t}\n" + OPTIONAL_TAIL;
		assertEquals(left, TestWorkspace.apply(new OptionalIfPresentRule(), left));
		// A local named string is already in scope, so the lambda parameter becomes string1, and
		// the outer string stays a separate operand.
		String clash = optionalSource("IfPresentClash", "String string = \"\"; if (opt.isPresent()) { use(opt.get() + string); }");
		assertEquals(clash.replace("if (opt.isPresent()) { use(opt.get() + string); }",
				"opt.ifPresent(string1 -> use(string1 + string));"), TestWorkspace.apply(new OptionalIfPresentRule(), clash));
	}
}
