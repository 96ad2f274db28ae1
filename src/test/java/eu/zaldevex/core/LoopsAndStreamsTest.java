/*
 * Checks the loop and stream rules and resolvers by building small compilation units with unit()
 * and comparing the source each change gives. A rule is checked through TestWorkspace.apply, which
 * returns the changed source. A resolver is checked through resolve(), which parses the source,
 * lets the resolver visit it, applies the recorded ASTRewrite, asserts the result and returns the
 * markers. assertMarker then checks the marker count, resolver name and start offset. Most tests
 * pair a case that is rewritten with cases that must stay as they are, where the expected source
 * is the input itself and no marker is raised.
 */
package eu.zaldevex.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.junit.jupiter.api.Test;

import eu.zaldevex.TestWorkspace;
import eu.zaldevex.i18n.Messages;
import eu.zaldevex.rules.api.AbstractASTRuleVisitor;
import eu.zaldevex.rules.api.RuleResult2;

/**
 * The loop and stream rules: the rules' rewrites, and the resolvers' markers together with
 * the rewrite of their visitors.
 */
class LoopsAndStreamsTest {

	/**
	 * Wildcard import so that List, Iterator, Arrays and Optional in the bodies resolve; tests
	 * whose rewrite adds a stream import expect it after this line.
	 */
	private static final String UTIL = "import java.util.*;\n"; //$NON-NLS-1$
	/**
	 * Appended to the expected imports wherever a rewrite introduces Collectors, so those
	 * assertions also check that the import is added.
	 */
	private static final String COLLECTORS = "import java.util.stream.Collectors;\n"; //$NON-NLS-1$

	/** A class c1.name with the imports and a method f(params) { body }. */
	private static String unit(String name, String imports, String params, String body) {
		// Builds "package c1;\n", the imports, "class Name {\n\tvoid f(params) {\n", the body,
		// then a closing brace and an empty print(Object) method. Each body must carry its own
		// two-tab indent and final newline. Because print takes Object, bodies can pass it an int,
		// a boolean or a String without declaring more helpers.
		return "package c1;\n" + imports + "class " + name + " {\n\tvoid f(" + params + ") {\n" + body //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				+ "\t}\n\tvoid print(Object o) {\n\t}\n}\n"; //$NON-NLS-1$
	}

	/** Runs the resolver, checks the source its rewrite gives and returns its markers. */
	private static List<RuleResult2> resolve(AbstractASTRuleVisitor resolver, String source, String expected)
			throws Exception {
		// The source is parsed before visiting so bindings are available to the resolver.
		CompilationUnit astRoot = TestWorkspace.parse(source);
		// Visiting must come before the rewrite and markers are read, since the visit is what
		// records them.
		astRoot.accept(resolver);
		// Passing the unchanged source as expected asserts that the resolver made no edit.
		assertEquals(expected, TestWorkspace.rewrite(astRoot, resolver.getASTRewrite()));
		return resolver.getMarkerEvents();
	}

	/** Checks that there is one marker, of the resolver, starting at the text. */
	private static void assertMarker(List<RuleResult2> markers, String resolverName, String source, String start) {
		// The count is checked first, so get(0) below never runs on an empty list.
		assertEquals(1, markers.size());
		assertEquals(resolverName, markers.get(0)
			.getResolverName());
		// indexOf finds the first occurrence only, so callers pass a start text that first appears
		// where the marker should be. For example, "for (String" picks the inner loop in a nested
		// case whose outer loop starts "for (List".
		assertEquals(source.indexOf(start), markers.get(0)
			.getOffset());
	}

	/**
	 * An iterator loop and an index loop over an array both become enhanced for loops. The
	 * iterator declaration, the counter declaration and i++ are removed along with the element
	 * assignments.
	 */
	@Test
	void whileToForEachRuleRewritesIteratorAndIndexLoops() throws Exception {
		String source = unit("While1", UTIL, "List<String> names, int[] arr", //$NON-NLS-1$ //$NON-NLS-2$
				"\t\tIterator<String> it = names.iterator();\n\t\twhile (it.hasNext()) {\n\t\t\tString n = it.next();\n\t\t\tprint(n);\n\t\t}\n" //$NON-NLS-1$
						+ "\t\tint i = 0;\n\t\twhile (i < arr.length) {\n\t\t\tint v = arr[i];\n\t\t\tprint(v);\n\t\t\ti++;\n\t\t}\n"); //$NON-NLS-1$
		assertEquals(unit("While1", UTIL, "List<String> names, int[] arr", //$NON-NLS-1$ //$NON-NLS-2$
				"\t\tfor (String n : names) {\n\t\t\tprint(n);\n\t\t}\n\t\tfor (int v : arr) {\n\t\t\tprint(v);\n\t\t}\n"), //$NON-NLS-1$
				TestWorkspace.apply(new WhileToForEachRule(), source));
	}

	/**
	 * Only the first loop changes. The j loop uses <=, the k loop writes arr[k], and the iterator
	 * loop reads a parameter rather than a local set up before it.
	 */
	@Test
	void whileToForEachRuleNamesANewLoopVariableAndLeavesOtherLoops() throws Exception {
		String source = unit("While2", UTIL, "List<String> list, Iterator<String> outside, int[] arr", //$NON-NLS-1$ //$NON-NLS-2$
				"\t\tint i = 0;\n\t\twhile (i < list.size()) {\n\t\t\tprint(list.get(i));\n\t\t\ti++;\n\t\t}\n" //$NON-NLS-1$
						+ "\t\tint j = 0;\n\t\twhile (j <= list.size()) {\n\t\t\tj++;\n\t\t}\n" //$NON-NLS-1$
						+ "\t\tint k = 0;\n\t\twhile (k < arr.length) {\n\t\t\tarr[k]++;\n\t\t\tk++;\n\t\t}\n" //$NON-NLS-1$
						+ "\t\twhile (outside.hasNext()) {\n\t\t\tprint(outside.next());\n\t\t}\n"); //$NON-NLS-1$
		// The expected source keeps the loop's closing brace. The new variable is named from the
		// collection: list gives listElement.
		assertEquals(source.replace("int i = 0;\n\t\twhile (i < list.size()) {\n\t\t\tprint(list.get(i));\n\t\t\ti++;", //$NON-NLS-1$
				"for (String listElement : list) {\n\t\t\tprint(listElement);"), //$NON-NLS-1$
				TestWorkspace.apply(new WhileToForEachRule(), source));
	}

	/**
	 * The rule and the resolver are given the same input and must produce the same output.
	 */
	@Test
	void useStringJoinRuleAndResolver() throws Exception {
		String source = unit("Join1", UTIL + COLLECTORS, "List<String> names", //$NON-NLS-1$ //$NON-NLS-2$
				"\t\tprint(names.stream().collect(Collectors.joining(\", \")));\n"); //$NON-NLS-1$
		String expected = source.replace("names.stream().collect(Collectors.joining(\", \"))", "String.join(\", \", names)"); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(expected, TestWorkspace.apply(new UseStringJoinRule(), source));
		List<RuleResult2> markers = resolve(new UseStringJoinResolver(node -> true), source, expected);
		assertMarker(markers, UseStringJoinResolver.RESOLVER_NAME, source, "names.stream()"); //$NON-NLS-1$
		// The code preview is printed compactly, without the space after the comma that the
		// rewritten source keeps.
		assertEquals("String.join(\", \",names)", markers.get(0) //$NON-NLS-1$
			.getCodePreview());
		assertEquals(Messages.UseStringJoinRule_name, markers.get(0)
			.getName());
	}

	/**
	 * A joining call with prefix and suffix, and a stream of Integer mapped to String, both stay
	 * as they are.
	 */
	@Test
	void useStringJoinRuleLeavesPrefixedJoiningAndOtherElements() throws Exception {
		String source = unit("Join2", UTIL + COLLECTORS, "List<String> names, List<Integer> numbers", //$NON-NLS-1$ //$NON-NLS-2$
				"\t\tprint(names.stream().collect(Collectors.joining(\",\", \"[\", \"]\")));\n" //$NON-NLS-1$
						+ "\t\tprint(numbers.stream().map(String::valueOf).collect(Collectors.joining()));\n"); //$NON-NLS-1$
		assertEquals(source, TestWorkspace.apply(new UseStringJoinRule(), source));
	}

	/**
	 * A single resolver handles two forms. A plain asList stream becomes Stream.of, and a chain
	 * with mapToInt(Integer::intValue) becomes Arrays.stream over an int array literal. The Stream
	 * import is added.
	 */
	@Test
	void useArraysStreamResolverReportsBothForms() throws Exception {
		String source = unit("Arrays1", UTIL, "", //$NON-NLS-1$ //$NON-NLS-2$
				"\t\tprint(Arrays.asList(\"a\", \"b\").stream());\n\t\tprint(Arrays.asList(1, 2).stream().mapToInt(Integer::intValue));\n"); //$NON-NLS-1$
		List<RuleResult2> markers = resolve(new UseArraysStreamResolver(node -> true), source,
				unit("Arrays1", UTIL + "import java.util.stream.Stream;\n", "", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						"\t\tprint(Stream.of(\"a\", \"b\"));\n\t\tprint(Arrays.stream(new int[] { 1, 2 }));\n")); //$NON-NLS-1$
		assertEquals(2, markers.size());
		// Markers come in source order, so index 0 is the "a", "b" call and index 1 is the numeric
		// one.
		assertEquals("Stream.of(\"a\",\"b\")", markers.get(0) //$NON-NLS-1$
			.getCodePreview());
		assertEquals("Arrays.stream(new int[]{1,2})", markers.get(1) //$NON-NLS-1$
			.getCodePreview());
		// The second marker starts at the beginning of the whole Arrays.asList chain, not at
		// mapToInt.
		assertEquals(source.indexOf("Arrays.asList(1"), markers.get(1) //$NON-NLS-1$
			.getOffset());
	}

	/**
	 * The while form and the for form both become br.lines().forEach with a block lambda named
	 * after the loop variable, and the separate "String line;" declaration disappears.
	 */
	@Test
	void bufferedReaderLinesResolverReportsWhileAndForLoops() throws Exception {
		String source = unit("Lines1", "import java.io.*;\n", "BufferedReader br", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				"\t\tString line;\n\t\ttry {\n\t\t\twhile ((line = br.readLine()) != null) {\n\t\t\t\tprint(line);\n\t\t\t}\n" //$NON-NLS-1$
						+ "\t\t\tfor (String l = br.readLine(); l != null; l = br.readLine()) {\n\t\t\t\tprint(l);\n\t\t\t}\n" //$NON-NLS-1$
						+ "\t\t} catch (IOException e) {\n\t\t}\n"); //$NON-NLS-1$
		List<RuleResult2> markers = resolve(new BufferedReaderLinesResolver(node -> true), source,
				unit("Lines1", "import java.io.*;\n", "BufferedReader br", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						"\t\ttry {\n\t\t\tbr.lines().forEach(line -> {\n\t\t\t\tprint(line);\n\t\t\t});\n" //$NON-NLS-1$
								+ "\t\t\tbr.lines().forEach(l -> {\n\t\t\t\tprint(l);\n\t\t\t});\n" //$NON-NLS-1$
								+ "\t\t} catch (IOException e) {\n\t\t}\n")); //$NON-NLS-1$
		assertEquals(2, markers.size());
		assertEquals(source.indexOf("while"), markers.get(0) //$NON-NLS-1$
			.getOffset());
		assertEquals(10, markers.get(1)
			.getLineNumber());
	}

	/**
	 * line is read by print(line) after the try statement, so the loop variable cannot be moved
	 * into a lambda and nothing changes.
	 */
	@Test
	void bufferedReaderLinesResolverLeavesALineUsedAfterTheLoop() throws Exception {
		String source = unit("Lines2", "import java.io.*;\n", "BufferedReader br", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				"\t\tString line = null;\n\t\ttry {\n\t\t\twhile ((line = br.readLine()) != null) {\n\t\t\t\tprint(line);\n\t\t\t}\n" //$NON-NLS-1$
						+ "\t\t} catch (IOException e) {\n\t\t}\n\t\tprint(line);\n"); //$NON-NLS-1$
		assertTrue(resolve(new BufferedReaderLinesResolver(node -> true), source, source).isEmpty());
	}

	/**
	 * Only the first nested forEach becomes flatMap. In the second one, the inner lambda prints
	 * row, a variable of the outer lambda.
	 */
	@Test
	void flatMapResolverReportsNestedForEach() throws Exception {
		String source = unit("Flat1", UTIL, "List<List<String>> rows", //$NON-NLS-1$ //$NON-NLS-2$
				"\t\trows.forEach(row -> {\n\t\t\trow.forEach(x -> print(x));\n\t\t});\n\t\trows.forEach(row -> row.forEach(x -> print(row)));\n"); //$NON-NLS-1$
		List<RuleResult2> markers = resolve(new FlatMapInsteadOfNestedLoopsResolver(node -> true), source,
				source.replace("rows.forEach(row -> {\n\t\t\trow.forEach(x -> print(x));\n\t\t});", //$NON-NLS-1$
						"rows.stream().flatMap(row -> row.stream()).forEach(x -> print(x));")); //$NON-NLS-1$
		assertMarker(markers, FlatMapInsteadOfNestedLoopsResolver.RESOLVER_NAME, source, "rows.forEach"); //$NON-NLS-1$
	}

	/**
	 * A String starting at "" and extended with += in a for-each loop becomes a stream joined with
	 * Collectors.joining(); the loop is removed and the import is added.
	 */
	@Test
	void stringBuildingLoopResolverJoinsFromJava8() throws Exception {
		String source = unit("Concat1", UTIL, "List<String> names", //$NON-NLS-1$ //$NON-NLS-2$
				"\t\tString r = \"\";\n\t\tfor (String s : names) {\n\t\t\tr += s;\n\t\t}\n\t\tprint(r);\n"); //$NON-NLS-1$
		List<RuleResult2> markers = resolve(new StringBuildingLoopResolver(node -> true), source,
				unit("Concat1", UTIL + COLLECTORS, "List<String> names", //$NON-NLS-1$ //$NON-NLS-2$
						"\t\tString r = names.stream().collect(Collectors.joining());\n\t\tprint(r);\n")); //$NON-NLS-1$
		assertMarker(markers, StringBuildingLoopResolver.RESOLVER_ID, source, "for"); //$NON-NLS-1$
		// An array literal as the loop source is streamed through Arrays.stream instead of
		// .stream().
		String array = unit("Concat4", UTIL, "", //$NON-NLS-1$ //$NON-NLS-2$
				"\t\tString r = \"\";\n\t\tfor (String s : new String[] {\"a\", \"b\"}) {\n\t\t\tr += s;\n\t\t}\n\t\tprint(r);\n"); //$NON-NLS-1$
		assertEquals(1, resolve(new StringBuildingLoopResolver(node -> true), array,
				unit("Concat4", UTIL + COLLECTORS, "", //$NON-NLS-1$ //$NON-NLS-2$
						"\t\tString r = Arrays.stream(new String[] {\"a\", \"b\"}).collect(Collectors.joining());\n\t\tprint(r);\n")) //$NON-NLS-1$
			.size());
		// Only the inner loop is rewritten, inside the outer loop, and its marker is located at
		// "for (String".
		String nested = unit("Concat3", UTIL, "List<List<String>> rows", //$NON-NLS-1$ //$NON-NLS-2$
				"\t\tfor (List<String> row : rows) {\n\t\t\tString r = \"\";\n\t\t\tfor (String s : row) {\n\t\t\t\tr += s;\n\t\t\t}\n\t\t\tprint(r);\n\t\t}\n"); //$NON-NLS-1$
		assertMarker(resolve(new StringBuildingLoopResolver(node -> true), nested,
				unit("Concat3", UTIL + COLLECTORS, "List<List<String>> rows", //$NON-NLS-1$ //$NON-NLS-2$
						"\t\tfor (List<String> row : rows) {\n\t\t\tString r = row.stream().collect(Collectors.joining());\n\t\t\tprint(r);\n\t\t}\n")), //$NON-NLS-1$
				StringBuildingLoopResolver.RESOLVER_ID, nested, "for (String"); //$NON-NLS-1$
	}

	/**
	 * The project is created at Java 7 level, and the units are created in it so parsing uses that
	 * level.
	 */
	@Test
	void stringBuildingLoopResolverUsesABuilderBeforeJava8() throws Exception {
		IJavaProject project = TestWorkspace.createProject("java7", JavaCore.VERSION_1_7); //$NON-NLS-1$
		String source = unit("Concat2", UTIL, "String[] names, String r", //$NON-NLS-1$ //$NON-NLS-2$
				"\t\tfor (String s : names) {\n\t\t\tr += s;\n\t\t}\n"); //$NON-NLS-1$
		CompilationUnit astRoot = TestWorkspace.parse(TestWorkspace.createUnit(project, source));
		StringBuildingLoopResolver resolver = new StringBuildingLoopResolver(node -> true);
		astRoot.accept(resolver);
		// Here the resolver falls back to a StringBuilder named from the variable, r giving rSb.
		// Because r is a parameter with an unknown starting value, the result is appended with r
		// += rSb.toString() rather than assigned.
		assertEquals(unit("Concat2", UTIL, "String[] names, String r", //$NON-NLS-1$ //$NON-NLS-2$
				"\t\tStringBuilder rSb = new StringBuilder();\n\t\tfor (String s : names) {\n\t\t\trSb.append(s);\n\t\t}\n\t\tr += rSb.toString();\n"), //$NON-NLS-1$
				TestWorkspace.rewrite(astRoot, resolver.getASTRewrite()));
		assertEquals(1, resolver.getMarkerEvents()
			.size());
		String loop = "\t\tfor (String s : names) {\n\t\t\tr += s;\n\t\t}\n"; //$NON-NLS-1$
		String anonymous = "\t\tnew Thread() {\n\t\t\tpublic void run() {\n\t\t\t}\n\t\t};\n"; //$NON-NLS-1$
		// The same loop appears twice in one method with an anonymous class between them. The
		// expected source shows the second builder named rSb1, so the two inserted locals do not
		// clash, while the anonymous class is left untouched.
		astRoot = TestWorkspace.parse(TestWorkspace.createUnit(project,
				unit("Concat3", UTIL, "String[] names, String r", loop + anonymous + loop))); //$NON-NLS-1$ //$NON-NLS-2$
		// A new resolver instance is used for the second unit.
		resolver = new StringBuildingLoopResolver(node -> true);
		astRoot.accept(resolver);
		assertEquals(unit("Concat3", UTIL, "String[] names, String r", //$NON-NLS-1$ //$NON-NLS-2$
				"\t\tStringBuilder rSb = new StringBuilder();\n\t\tfor (String s : names) {\n\t\t\trSb.append(s);\n\t\t}\n\t\tr += rSb.toString();\n" //$NON-NLS-1$
						+ anonymous + "\t\tStringBuilder rSb1 = new StringBuilder();\n\t\tfor (String s : names) {\n\t\t\trSb1.append(s);\n\t\t}\n\t\tr += rSb1.toString();\n"), //$NON-NLS-1$
				TestWorkspace.rewrite(astRoot, resolver.getASTRewrite()));
	}

	/**
	 * A loop whose first statement is "if (cond) break;" becomes takeWhile with the negated
	 * condition wrapped in parentheses, !(n > 9).
	 */
	@Test
	void takeWhileResolverReportsABreakGuardedLoop() throws Exception {
		String source = unit("Take1", UTIL, "List<Integer> nums", //$NON-NLS-1$ //$NON-NLS-2$
				"\t\tfor (Integer n : nums) {\n\t\t\tif (n > 9) break;\n\t\t\tprint(n);\n\t\t}\n"); //$NON-NLS-1$
		List<RuleResult2> markers = resolve(new EnhancedForLoopToStreamTakeWhileResolver(node -> true), source,
				unit("Take1", UTIL, "List<Integer> nums", //$NON-NLS-1$ //$NON-NLS-2$
						"\t\tnums.stream().takeWhile(n -> !(n > 9)).forEach(n -> {\n\t\t\tprint(n);\n\t\t});\n")); //$NON-NLS-1$
		assertMarker(markers, EnhancedForLoopToStreamTakeWhileResolver.RESOLVER_NAME, source, "for"); //$NON-NLS-1$
		// A labeled break that leaves the outer index loop is not a plain break of the inner loop,
		// so no marker is raised.
		String labeled = unit("Take2", UTIL, "List<List<Integer>> rows", //$NON-NLS-1$ //$NON-NLS-2$
				"\t\touter: for (int i = 0; i < rows.size(); i++) {\n\t\t\tList<Integer> row = rows.get(i);\n\t\t\tfor (Integer n : row) {\n\t\t\t\tif (n < 0) {\n\t\t\t\t\tbreak outer;\n\t\t\t\t}\n\t\t\t\tprint(n);\n\t\t\t}\n\t\t}\n"); //$NON-NLS-1$
		assertTrue(resolve(new EnhancedForLoopToStreamTakeWhileResolver(node -> true), labeled, labeled).isEmpty());
	}

	/**
	 * An int sum over a List<Integer> becomes mapToInt(Integer::intValue).sum(), assigned in place
	 * of the 0 initializer, and the loop is removed.
	 */
	@Test
	void sumResolverReportsASummingLoop() throws Exception {
		String source = unit("Sum1", UTIL, "List<Integer> numbers", //$NON-NLS-1$ //$NON-NLS-2$
				"\t\tint sum = 0;\n\t\tfor (int n : numbers) {\n\t\t\tsum += n;\n\t\t}\n\t\tprint(sum);\n"); //$NON-NLS-1$
		List<RuleResult2> markers = resolve(new EnhancedForLoopToStreamSumResolver(node -> true), source,
				unit("Sum1", UTIL, "List<Integer> numbers", //$NON-NLS-1$ //$NON-NLS-2$
						"\t\tint sum = numbers.stream().mapToInt(Integer::intValue).sum();\n\t\tprint(sum);\n")); //$NON-NLS-1$
		assertMarker(markers, EnhancedForLoopToStreamSumResolver.RESOLVER_NAME, source, "for"); //$NON-NLS-1$
		// For a Long total started with 0l, the resolver picks mapToLong(Long::longValue) instead.
		String longs = unit("Sum2", UTIL, "List<Long> numbers", //$NON-NLS-1$ //$NON-NLS-2$
				"\t\tLong sum = 0l;\n\t\tfor (Long n : numbers) {\n\t\t\tsum += n;\n\t\t}\n\t\tprint(sum);\n"); //$NON-NLS-1$
		assertEquals(1, resolve(new EnhancedForLoopToStreamSumResolver(node -> true), longs,
				unit("Sum2", UTIL, "List<Long> numbers", //$NON-NLS-1$ //$NON-NLS-2$
						"\t\tLong sum = numbers.stream().mapToLong(Long::longValue).sum();\n\t\tprint(sum);\n")) //$NON-NLS-1$
			.size());
	}

	/**
	 * A flag set to true with break becomes anyMatch with the if condition as its lambda body.
	 */
	@Test
	void anyMatchResolverReportsAFlagSettingLoop() throws Exception {
		String source = unit("Any1", UTIL, "List<String> names", //$NON-NLS-1$ //$NON-NLS-2$
				"\t\tboolean found = false;\n\t\tfor (String s : names) {\n\t\t\tif (s.isEmpty()) {\n\t\t\t\tfound = true;\n\t\t\t\tbreak;\n\t\t\t}\n\t\t}\n\t\tprint(found);\n"); //$NON-NLS-1$
		List<RuleResult2> markers = resolve(new EnhancedForLoopToStreamAnyMatchResolver(node -> true), source,
				unit("Any1", UTIL, "List<String> names", //$NON-NLS-1$ //$NON-NLS-2$
						"\t\tboolean found = names.stream().anyMatch(s -> s.isEmpty());\n\t\tprint(found);\n")); //$NON-NLS-1$
		assertMarker(markers, EnhancedForLoopToStreamAnyMatchResolver.RESOLVER_ID, source, "for"); //$NON-NLS-1$
	}

	/**
	 * A variable set to null and assigned the first match becomes filter, findFirst and
	 * orElse(null).
	 */
	@Test
	void findFirstResolverReportsAFirstMatchLoop() throws Exception {
		String source = unit("First1", UTIL, "List<String> names", //$NON-NLS-1$ //$NON-NLS-2$
				"\t\tString r = null;\n\t\tfor (String s : names) {\n\t\t\tif (s.isEmpty()) {\n\t\t\t\tr = s;\n\t\t\t\tbreak;\n\t\t\t}\n\t\t}\n\t\tprint(r);\n"); //$NON-NLS-1$
		List<RuleResult2> markers = resolve(new EnhancedForLoopToStreamFindFirstResolver(node -> true), source,
				unit("First1", UTIL, "List<String> names", //$NON-NLS-1$ //$NON-NLS-2$
						"\t\tString r = names.stream().filter(s -> s.isEmpty()).findFirst().orElse(null);\n\t\tprint(r);\n")); //$NON-NLS-1$
		assertMarker(markers, EnhancedForLoopToStreamFindFirstResolver.RESOLVER_ID, source, "for"); //$NON-NLS-1$
	}

	/**
	 * found is printed before the loop, and r starts as a new Object() rather than null. Both
	 * search resolvers must leave the whole source alone.
	 */
	@Test
	void searchLoopsAreLeftWhenTheVariableIsUsedBeforeOrTheValueDiffers() throws Exception {
		String source = unit("First2", UTIL, "List<String> names", //$NON-NLS-1$ //$NON-NLS-2$
				"\t\tboolean found = false;\n\t\tprint(found);\n\t\tfor (String s : names) {\n\t\t\tif (s.isEmpty()) {\n\t\t\t\tfound = true;\n\t\t\t\tbreak;\n\t\t\t}\n\t\t}\n" //$NON-NLS-1$
						+ "\t\tObject r = new Object();\n\t\tfor (String s : names) {\n\t\t\tif (s.isEmpty()) {\n\t\t\t\tr = s;\n\t\t\t\tbreak;\n\t\t\t}\n\t\t}\n"); //$NON-NLS-1$
		assertTrue(resolve(new EnhancedForLoopToStreamAnyMatchResolver(node -> true), source, source).isEmpty());
		assertTrue(resolve(new EnhancedForLoopToStreamFindFirstResolver(node -> true), source, source).isEmpty());
	}

	/**
	 * A loop whose body is one call becomes names.stream().forEach with an expression lambda.
	 */
	@Test
	void forEachResolverReportsAPlainLoop() throws Exception {
		String source = unit("Each1", UTIL, "List<String> names", //$NON-NLS-1$ //$NON-NLS-2$
				"\t\tfor (String s : names) {\n\t\t\tprint(s);\n\t\t}\n"); //$NON-NLS-1$
		List<RuleResult2> markers = resolve(new EnhancedForLoopToStreamForEachResolver(node -> true), source,
				unit("Each1", UTIL, "List<String> names", "\t\tnames.stream().forEach(s -> print(s));\n")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertMarker(markers, EnhancedForLoopToStreamForEachResolver.RESOLVER_NAME, source, "for"); //$NON-NLS-1$
	}

	/**
	 * Three loops stay: one whose body returns, one that increments the captured local count, and
	 * one over an array.
	 */
	@Test
	void forEachResolverLeavesJumpsCapturedLocalsAndArrays() throws Exception {
		String source = unit("Each2", UTIL, "List<String> names, String[] array", //$NON-NLS-1$ //$NON-NLS-2$
				"\t\tfor (String s : names) {\n\t\t\tif (s.isEmpty())\n\t\t\t\treturn;\n\t\t}\n" //$NON-NLS-1$
						+ "\t\tint count = 0;\n\t\tfor (String s : names) {\n\t\t\tcount++;\n\t\t}\n" //$NON-NLS-1$
						+ "\t\tfor (String s : array) {\n\t\t\tprint(s);\n\t\t}\n"); //$NON-NLS-1$
		assertTrue(resolve(new EnhancedForLoopToStreamForEachResolver(node -> true), source, source).isEmpty());
		// A try-with-resources over the unresolved type Missing also yields no marker.
		String unresolved = unit("Each3", UTIL, "List<String> names", //$NON-NLS-1$ //$NON-NLS-2$
				"\t\tfor (String s : names) {\n\t\t\ttry (Missing m = null) {\n\t\t\t}\n\t\t}\n"); //$NON-NLS-1$
		assertTrue(resolve(new EnhancedForLoopToStreamForEachResolver(node -> true), unresolved, unresolved).isEmpty());
	}

	/**
	 * The marker starts at the lambda, "i ->", not at numbers.forEach, and its preview is only the
	 * filter call.
	 */
	@Test
	void filterResolverReportsAnIfWrapper() throws Exception {
		String source = unit("Filter1", UTIL, "List<Integer> numbers", //$NON-NLS-1$ //$NON-NLS-2$
				"\t\tnumbers.forEach(i -> {\n\t\t\tif (i > 50) {\n\t\t\t\tprint(i);\n\t\t\t}\n\t\t});\n"); //$NON-NLS-1$
		List<RuleResult2> markers = resolve(new LambdaForEachIfWrapperToFilterResolver(node -> true), source,
				unit("Filter1", UTIL, "List<Integer> numbers", //$NON-NLS-1$ //$NON-NLS-2$
						"\t\tnumbers.stream().filter(i -> i > 50).forEach(i -> {\n\t\t\tprint(i);\n\t\t});\n")); //$NON-NLS-1$
		assertMarker(markers, LambdaForEachIfWrapperToFilterResolver.RESOLVER_ID, source, "i ->"); //$NON-NLS-1$
		assertEquals("filter(i -> i > 50)", markers.get(0) //$NON-NLS-1$
			.getCodePreview());
		// The same if wrapper inside a lambda passed to ifPresent is still found and rewritten.
		String nested = unit("Filter2", UTIL, "List<Integer> numbers", //$NON-NLS-1$ //$NON-NLS-2$
				"\t\tOptional.of(numbers).ifPresent(n -> {\n\t\t\tn.forEach(i -> {\n\t\t\t\tif (i > 50) {\n\t\t\t\t\tprint(i);\n\t\t\t\t}\n\t\t\t});\n\t\t});\n"); //$NON-NLS-1$
		assertMarker(resolve(new LambdaForEachIfWrapperToFilterResolver(node -> true), nested,
				unit("Filter2", UTIL, "List<Integer> numbers", //$NON-NLS-1$ //$NON-NLS-2$
						"\t\tOptional.of(numbers).ifPresent(n -> {\n\t\t\tn.stream().filter(i -> i > 50).forEach(i -> {\n\t\t\t\tprint(i);\n\t\t\t});\n\t\t});\n")), //$NON-NLS-1$
				LambdaForEachIfWrapperToFilterResolver.RESOLVER_ID, nested, "i ->"); //$NON-NLS-1$
	}

	/**
	 * A leading declaration s = l becomes map(l -> l), and the rest of the body becomes an
	 * expression lambda on s.
	 */
	@Test
	void mapResolverReportsALeadingDeclaration() throws Exception {
		String source = unit("Map1", UTIL, "List<List<String>> nested", //$NON-NLS-1$ //$NON-NLS-2$
				"\t\tnested.forEach(l -> {\n\t\t\tList<String> s = l;\n\t\t\tprint(s);\n\t\t});\n"); //$NON-NLS-1$
		List<RuleResult2> markers = resolve(new LambdaForEachMapResolver(node -> true), source,
				unit("Map1", UTIL, "List<List<String>> nested", "\t\tnested.stream().map(l -> l).forEach(s -> print(s));\n")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertMarker(markers, LambdaForEachMapResolver.RESOLVER_ID, source, "l ->"); //$NON-NLS-1$
		String nested = unit("Map4", UTIL, "List<List<String>> nested", //$NON-NLS-1$ //$NON-NLS-2$
				"\t\tOptional.of(nested).ifPresent(n -> {\n\t\t\tn.forEach(l -> {\n\t\t\t\tList<String> s = l;\n\t\t\t\tprint(s);\n\t\t\t});\n\t\t});\n"); //$NON-NLS-1$
		assertMarker(resolve(new LambdaForEachMapResolver(node -> true), nested,
				unit("Map4", UTIL, "List<List<String>> nested", //$NON-NLS-1$ //$NON-NLS-2$
						"\t\tOptional.of(nested).ifPresent(n -> {\n\t\t\tn.stream().map(l -> l).forEach(s -> print(s));\n\t\t});\n")), //$NON-NLS-1$
				LambdaForEachMapResolver.RESOLVER_ID, nested, "l ->"); //$NON-NLS-1$
	}

	/**
	 * With typed parameters, the mapping lambda keeps (List<String> l) and the final modifier and
	 * String type move onto the new parameter s.
	 */
	@Test
	void mapResolverMovesTypeAndModifierOfATypedParameter() throws Exception {
		String source = unit("Map2", UTIL, "List<List<String>> nested", //$NON-NLS-1$ //$NON-NLS-2$
				"\t\tnested.forEach((List<String> l) -> {\n\t\t\tfinal String s = l.get(0);\n\t\t\tprint(s);\n\t\t\tprint(s);\n\t\t});\n"); //$NON-NLS-1$
		assertEquals(1, resolve(new LambdaForEachMapResolver(node -> true), source,
				unit("Map2", UTIL, "List<List<String>> nested", //$NON-NLS-1$ //$NON-NLS-2$
						"\t\tnested.stream().map((List<String> l) -> l.get(0)).forEach((final String s) -> {\n\t\t\tprint(s);\n\t\t\tprint(s);\n\t\t});\n")) //$NON-NLS-1$
			.size());
		// An int declaration selects mapToInt, and the following lambda parameter (size) is
		// written without a type.
		String primitive = unit("Map3", UTIL, "List<String> words", //$NON-NLS-1$ //$NON-NLS-2$
				"\t\twords.forEach((String w) -> {\n\t\t\tint size = w.length();\n\t\t\tprint(size);\n\t\t});\n"); //$NON-NLS-1$
		assertEquals(1, resolve(new LambdaForEachMapResolver(node -> true), primitive,
				unit("Map3", UTIL, "List<String> words", //$NON-NLS-1$ //$NON-NLS-2$
						"\t\twords.stream().mapToInt((String w) -> w.length()).forEach((size) -> print(size));\n")) //$NON-NLS-1$
			.size());
	}

	/**
	 * An add of each element into another list becomes target.addAll of the collected stream, with
	 * the Collectors import added.
	 */
	@Test
	void collectResolverReportsElementwiseAdding() throws Exception {
		String source = unit("Collect1", UTIL, "List<String> src, List<String> target", //$NON-NLS-1$ //$NON-NLS-2$
				"\t\tsrc.stream().forEach(x -> target.add(x));\n"); //$NON-NLS-1$
		List<RuleResult2> markers = resolve(new LambdaForEachCollectResolver(node -> true), source,
				unit("Collect1", UTIL + COLLECTORS, "List<String> src, List<String> target", //$NON-NLS-1$ //$NON-NLS-2$
						"\t\ttarget.addAll(src.stream().collect(Collectors.toList()));\n")); //$NON-NLS-1$
		assertMarker(markers, LambdaForEachCollectResolver.RESOLVER_ID, source, "src.stream()"); //$NON-NLS-1$
		String nested = unit("Collect2", UTIL, "List<String> src, List<String> target", //$NON-NLS-1$ //$NON-NLS-2$
				"\t\tOptional.of(src).ifPresent(n -> {\n\t\t\tsrc.stream().forEach(x -> target.add(x));\n\t\t});\n"); //$NON-NLS-1$
		assertMarker(resolve(new LambdaForEachCollectResolver(node -> true), nested,
				unit("Collect2", UTIL + COLLECTORS, "List<String> src, List<String> target", //$NON-NLS-1$ //$NON-NLS-2$
						"\t\tOptional.of(src).ifPresent(n -> {\n\t\t\ttarget.addAll(src.stream().collect(Collectors.toList()));\n\t\t});\n")), //$NON-NLS-1$
				LambdaForEachCollectResolver.RESOLVER_ID, nested, "src.stream()"); //$NON-NLS-1$
	}

	/**
	 * Both the braced if and the single-statement if get a block ending in break.
	 */
	@Test
	void insertBreakResolverReportsBlockAndStatementForms() throws Exception {
		String source = unit("Break1", UTIL, "List<String> names", //$NON-NLS-1$ //$NON-NLS-2$
				"\t\tboolean found = false;\n\t\tfor (String s : names) {\n\t\t\tif (s.isEmpty()) {\n\t\t\t\tfound = true;\n\t\t\t}\n\t\t}\n" //$NON-NLS-1$
						+ "\t\tfor (String s : names) {\n\t\t\tif (s.isEmpty())\n\t\t\t\tfound = true;\n\t\t}\n\t\tprint(found);\n"); //$NON-NLS-1$
		String withBreak = "if (s.isEmpty()) {\n\t\t\t\tfound = true;\n\t\t\t\tbreak;\n\t\t\t}"; //$NON-NLS-1$
		List<RuleResult2> markers = resolve(new InsertBreakStatementResolver(node -> true), source,
				source.replace("if (s.isEmpty()) {\n\t\t\t\tfound = true;\n\t\t\t}", withBreak) //$NON-NLS-1$
					.replace("if (s.isEmpty())\n\t\t\t\tfound = true;", withBreak)); //$NON-NLS-1$
		// subList(0, 1) lets assertMarker check the first of two markers, whose own count check
		// would otherwise fail.
		assertMarker(markers.subList(0, 1), InsertBreakStatementResolver.RESOLVER_NAME, source, "for ("); //$NON-NLS-1$
		assertEquals(2, markers.size());
		assertEquals(source.lastIndexOf("for ("), markers.get(1) //$NON-NLS-1$
			.getOffset());
		// Both previews are equal because they show the rewritten loop, printed with two-space
		// indent and no spaces around =.
		for (RuleResult2 marker : markers) {
			assertEquals("for (String s : names) if (s.isEmpty()) {\n  found=true;\n  break;\n}\n", marker //$NON-NLS-1$
				.getCodePreview());
		}
		// Three loops stay: one using ^= rather than =, one whose condition calls names.add(s),
		// and one that assigns an array element.
		String left = unit("Break2", UTIL, "List<String> names, boolean[] seen, int[] idx", //$NON-NLS-1$ //$NON-NLS-2$
				"\t\tboolean found = false;\n\t\tfor (String s : names) {\n\t\t\tif (s.isEmpty())\n\t\t\t\tfound ^= true;\n\t\t}\n" //$NON-NLS-1$
						+ "\t\tfor (String s : names) {\n\t\t\tif (s.isEmpty() && names.isEmpty() && names.add(s))\n\t\t\t\tfound = true;\n\t\t}\n" //$NON-NLS-1$
						+ "\t\tfor (int i : idx) {\n\t\t\tif (i > 0)\n\t\t\t\tseen[i] = true;\n\t\t}\n\t\tprint(found);\n"); //$NON-NLS-1$
		assertTrue(resolve(new InsertBreakStatementResolver(node -> true), left, left).isEmpty());
	}
}
