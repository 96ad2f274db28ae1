/*
 * Tests rewrites of strings, charsets, dates, logging calls and boxed values. Rule classes run
 * through TestWorkspace.apply. Resolver classes run through resolve, which parses, visits and then
 * applies the ASTRewrite the resolver built; the same resolver object is then asked for its
 * markers. Every source comes from the source helper, so all cases share one set of imports, a
 * Logger field and the parameters s, i and sb. casesLeftAlone asserts that inputs a rewrite would
 * alter in meaning come back unchanged.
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
 * Strings, charsets and dates: the rules' rewrites and the resolvers'
 * markers and fixes.
 */
class StringsCharsetsDatesTest {

	/**
	 * Builds package g2 with imports of Charset, Date, the slf4j Logger and commons-lang3
	 * StringUtils, a Logger field named log, and m(String s, int i, StringBuilder sb), whose body
	 * is followed by return null. Added imports are expected right after the StringUtils import,
	 * so the order of these imports matters.
	 */
	private static String source(String type, String body) {
		return "package g2;\nimport java.nio.charset.Charset;\nimport java.util.Date;\nimport org.slf4j.Logger;\n" //$NON-NLS-1$
				+ "import org.apache.commons.lang3.StringUtils;\nclass " + type //$NON-NLS-1$
				+ " {\n	Logger log;\n	Object m(String s, int i, StringBuilder sb) {\n" + body + "\n		return null;\n	}\n}\n"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** Runs the resolver on the source; returns the rewritten source. */
	private static String resolve(AbstractASTRuleVisitor resolver, String source) throws Exception {
		CompilationUnit astRoot = TestWorkspace.parse(source);
		astRoot.accept(resolver);
		// The rewrite is applied only after the visit has finished, so the result holds every edit
		// the resolver recorded in that one pass.
		return TestWorkspace.rewrite(astRoot, resolver.getASTRewrite());
	}

	/**
	 * Requires exactly one marker; the preview is compared only when it is not null.
	 */
	private static void assertMarker(List<RuleResult2> markers, String resolverName, int offset, int length,
			String preview) {
		assertEquals(1, markers.size());
		assertEquals(resolverName, markers.get(0)
			.getResolverName());
		assertEquals(offset, markers.get(0)
			.getOffset());
		assertEquals(length, markers.get(0)
			.getLength());
		if (preview != null) {
			assertEquals(preview, markers.get(0)
				.getCodePreview());
		}
	}

	@Test
	void standardCharsetRuleAndResolver() throws Exception {
		String source = source("Charsets", "		Charset cs = Charset.forName(\"UTF-8\");"); //$NON-NLS-1$ //$NON-NLS-2$
		// Charset.forName("UTF-8") becomes the StandardCharsets.UTF_8 constant, and its import is
		// appended after the last existing import.
		String expected = source.replace("Charset.forName(\"UTF-8\")", "StandardCharsets.UTF_8") //$NON-NLS-1$ //$NON-NLS-2$
			.replace("import org.apache.commons.lang3.StringUtils;\n", //$NON-NLS-1$
					"import org.apache.commons.lang3.StringUtils;\nimport java.nio.charset.StandardCharsets;\n"); //$NON-NLS-1$
		assertEquals(expected, TestWorkspace.apply(new UsePredefinedStandardCharsetRule(), source));

		UsePredefinedStandardCharsetResolver resolver = new UsePredefinedStandardCharsetResolver(node -> true);
		// The resolver with an accept-all filter yields the same text as the rule.
		assertEquals(expected, resolve(resolver, source));
		assertMarker(resolver.getMarkerEvents(), "UsePredefinedStandardCharsetResolver", //$NON-NLS-1$
				source.indexOf("Charset.forName"), "Charset.forName(\"UTF-8\")".length(), null); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	void offsetBasedStringMethodsRuleAndResolver() throws Exception {
		String source = source("Offsets", //$NON-NLS-1$
				"		boolean b = s.substring(3).startsWith(\"x\");\n		int n = s.substring(3).indexOf(\"x\");\n" //$NON-NLS-1$
						+ "		int l = s.substring(i).lastIndexOf('x');"); //$NON-NLS-1$
		// startsWith takes the offset directly. indexOf is mapped back to substring coordinates:
		// for s = "abcxd", substring(3).indexOf("x") is 0, and s.indexOf("x", 3) - 3 is 3 - 3 = 0.
		// With no x the difference is -1 - 3 = -4, which Math.max raises to -1. The lastIndexOf
		// case with offset i is expected as Math.max(s.lastIndexOf('x') - i, -1).
		assertEquals(source.replace("s.substring(3).startsWith(\"x\")", "s.startsWith(\"x\", 3)") //$NON-NLS-1$ //$NON-NLS-2$
			.replace("s.substring(3).indexOf(\"x\")", "Math.max(s.indexOf(\"x\", 3) - 3, -1)") //$NON-NLS-1$ //$NON-NLS-2$
			.replace("s.substring(i).lastIndexOf('x')", "Math.max(s.lastIndexOf('x') - i, -1)"), //$NON-NLS-1$ //$NON-NLS-2$
				TestWorkspace.apply(new UseOffsetBasedStringMethodsRule(), source));

		// This filter accepts only nodes whose text contains startsWith, so just one of the three
		// matches is marked.
		UseOffsetBasedStringMethodsResolver resolver = new UseOffsetBasedStringMethodsResolver(
				node -> node.toString()
					.contains("startsWith")); //$NON-NLS-1$
		resolve(resolver, source);
		assertMarker(resolver.getMarkerEvents(), "UseOffsetBasedStringMethodsResolver", //$NON-NLS-1$
				source.indexOf("s.substring(3).startsWith"), "s.substring(3).startsWith(\"x\")".length(), null); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	void stringBuilderAppendRule() throws Exception {
		String source = source("Appends", "		sb.append(\"a\" + s + i);"); //$NON-NLS-1$ //$NON-NLS-2$
		// Each operand of the concatenation becomes its own append, in order.
		assertEquals(source.replace("sb.append(\"a\" + s + i)", "sb.append(\"a\").append(s).append(i)"), //$NON-NLS-1$ //$NON-NLS-2$
				TestWorkspace.apply(new UseStringBuilderAppendRule(), source));
		// Appends already in a chain are split one by one, giving one flat chain of four appends.
		String chained = source("Chains", "		sb.append(\"key=\" + s).append(\", value=\" + i);"); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(chained.replace("sb.append(\"key=\" + s).append(\", value=\" + i)", //$NON-NLS-1$
				"sb.append(\"key=\").append(s).append(\", value=\").append(i)"), //$NON-NLS-1$
				TestWorkspace.apply(new UseStringBuilderAppendRule(), chained));
	}

	@Test
	void stringUtilsResolver() throws Exception {
		String source = source("Utils", "		boolean e = StringUtils.isEmpty(s);"); //$NON-NLS-1$ //$NON-NLS-2$
		StringUtilsResolver resolver = new StringUtilsResolver(node -> true);
		assertEquals(source.replace("StringUtils.isEmpty(s)", "s.isEmpty()"), resolve(resolver, source)); //$NON-NLS-1$ //$NON-NLS-2$
		assertMarker(resolver.getMarkerEvents(), "StringUtilsResolver", source.indexOf("StringUtils.isEmpty"), //$NON-NLS-1$ //$NON-NLS-2$
				"StringUtils.isEmpty(s)".length(), null); //$NON-NLS-1$
		String nested = source("NestedUtils", "		boolean e = StringUtils.isEmpty(StringUtils.trim(s));\n" //$NON-NLS-1$ //$NON-NLS-2$
				+ "		boolean c = StringUtils.contains(s, 'c') || StringUtils.equals(s, sb);\n" //$NON-NLS-1$
				+ "		String r = StringUtils.replace(s, \"a\", \"b\", 1);"); //$NON-NLS-1$
		// Nested calls become one chain, s.trim().isEmpty(). The contains with a char argument,
		// the equals with a StringBuilder argument and the four-argument replace are all expected
		// unchanged.
		assertEquals(nested.replace("StringUtils.isEmpty(StringUtils.trim(s))", "s.trim().isEmpty()"), //$NON-NLS-1$ //$NON-NLS-2$
				resolve(new StringUtilsResolver(node -> true), nested));
	}

	@Test
	void stringLiteralEqualityCheckResolver() throws Exception {
		String source = source("Equality", "		boolean e = s.equals(\"abc\");"); //$NON-NLS-1$ //$NON-NLS-2$
		StringLiteralEqualityCheckResolver resolver = new StringLiteralEqualityCheckResolver(node -> true);
		// The literal becomes the receiver. The marker covers only the literal, and its 5
		// characters are the two quotes plus abc.
		assertEquals(source.replace("s.equals(\"abc\")", "\"abc\".equals(s)"), resolve(resolver, source)); //$NON-NLS-1$ //$NON-NLS-2$
		assertMarker(resolver.getMarkerEvents(), "StringLiteralEqualityCheckResolver", source.indexOf("\"abc\""), 5, //$NON-NLS-1$ //$NON-NLS-2$
				"\"abc\".equals(s)"); //$NON-NLS-1$
		String ignoringCase = source("IgnoreCase", "		boolean e = s.trim().equalsIgnoreCase(\"Yes\");"); //$NON-NLS-1$ //$NON-NLS-2$
		// A new resolver, so the marker count below reflects only this source.
		resolver = new StringLiteralEqualityCheckResolver(node -> true);
		// equalsIgnoreCase called on a trimmed receiver gets neither a rewrite nor a marker.
		assertEquals(ignoringCase, resolve(resolver, ignoringCase));
		assertEquals(0, resolver.getMarkerEvents()
			.size());
	}

	@Test
	void avoidConcatenationInLoggingResolver() throws Exception {
		String source = source("Logging", "		log.info(\"User \" + s + \" in\");"); //$NON-NLS-1$ //$NON-NLS-2$
		AvoidConcatenationInLoggingResolver resolver = new AvoidConcatenationInLoggingResolver(node -> true);
		// The literal pieces join into one template with {} where s stood, and s becomes the next
		// argument; the trailing " in" is merged into the template.
		assertEquals(source.replace("log.info(\"User \" + s + \" in\")", "log.info(\"User {} in\", s)"), //$NON-NLS-1$ //$NON-NLS-2$
				resolve(resolver, source));
		assertMarker(resolver.getMarkerEvents(), "AvoidConcatenationInLoggingStatementsResolver", //$NON-NLS-1$
				source.indexOf("log.info"), "log.info(\"User \" + s + \" in\")".length(), "log.info(\"User {} in\",s)"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	@Test
	void replaceStringFormatByFormattedResolver() throws Exception {
		String source = source("Formats", "		String f = String.format(\"%d items\", i);"); //$NON-NLS-1$ //$NON-NLS-2$
		ReplaceStringFormatByFormattedResolver resolver = new ReplaceStringFormatByFormattedResolver(node -> true);
		// The format string becomes the receiver of formatted, and the other arguments keep their
		// order.
		assertEquals(source.replace("String.format(\"%d items\", i)", "\"%d items\".formatted(i)"), //$NON-NLS-1$ //$NON-NLS-2$
				resolve(resolver, source));
		assertMarker(resolver.getMarkerEvents(), "ReplaceStringFormatByFormattedResolver", //$NON-NLS-1$
				source.indexOf("String.format"), "String.format(\"%d items\", i)".length(), null); //$NON-NLS-1$ //$NON-NLS-2$
		String nested = source("NestedFormats", "		String f = String.format(\"<%s>\", String.format(\"%d\", i));"); //$NON-NLS-1$ //$NON-NLS-2$
		// Both nested calls are rewritten, the inner one within the outer one's argument list.
		assertEquals(nested.replace("String.format(\"<%s>\", String.format(\"%d\", i))", //$NON-NLS-1$
				"\"<%s>\".formatted(\"%d\".formatted(i))"), //$NON-NLS-1$
				resolve(new ReplaceStringFormatByFormattedResolver(node -> true), nested));
	}

	@Test
	void removeToStringOnStringResolver() throws Exception {
		String source = source("ToStrings", "		String t = s.toString();"); //$NON-NLS-1$ //$NON-NLS-2$
		RemoveToStringOnStringResolver resolver = new RemoveToStringOnStringResolver(node -> true);
		assertEquals(source.replace("s.toString()", "s"), resolve(resolver, source)); //$NON-NLS-1$ //$NON-NLS-2$
		assertMarker(resolver.getMarkerEvents(), "RemoveToStringOnStringResolver", source.indexOf("s.toString()"), //$NON-NLS-1$ //$NON-NLS-2$
				"s.toString()".length(), null); //$NON-NLS-1$
		String chained = source("ToStringChains", "		if (i > 0) return s.toString().toString();\n		s.toString();"); //$NON-NLS-1$ //$NON-NLS-2$
		// Two chained toString calls collapse to s. The standalone s.toString(); is left alone,
		// since a bare name is not a valid Java statement.
		assertEquals(chained.replace("return s.toString().toString();", "return s;"), //$NON-NLS-1$ //$NON-NLS-2$
				resolve(new RemoveToStringOnStringResolver(node -> true), chained));
	}

	@Test
	void removeNewStringConstructorResolver() throws Exception {
		String source = source("NewStrings", "		String t = new String(\"abc\");"); //$NON-NLS-1$ //$NON-NLS-2$
		RemoveNewStringConstructorResolver resolver = new RemoveNewStringConstructorResolver(node -> true);
		assertEquals(source.replace("new String(\"abc\")", "\"abc\""), resolve(resolver, source)); //$NON-NLS-1$ //$NON-NLS-2$
		assertMarker(resolver.getMarkerEvents(), "RemoveNewStringConstructorResolver", //$NON-NLS-1$
				source.indexOf("new String"), "new String(\"abc\")".length(), "\"abc\""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		String operand = source("NewStringOperands", "		if (i > 0) return new String(i > 1 ? s : \"x\") + \"!\";"); //$NON-NLS-1$ //$NON-NLS-2$
		// The conditional argument gets parentheses because it is an operand of +; without them, i
		// > 1 ? s : "x" + "!" would add the ! only to the x branch.
		assertEquals(operand.replace("new String(i > 1 ? s : \"x\")", "(i > 1 ? s : \"x\")"), //$NON-NLS-1$ //$NON-NLS-2$
				resolve(new RemoveNewStringConstructorResolver(node -> true), operand));
	}

	@Test
	void stringBufferToBuilderResolver() throws Exception {
		String source = source("Buffers", //$NON-NLS-1$
				"		StringBuffer b = new StringBuffer();\n		b.append(s).append(i);\n		String t = b.toString();"); //$NON-NLS-1$
		StringBufferToBuilderResolver resolver = new StringBufferToBuilderResolver(node -> true);
		// Both the declared type and the constructor become StringBuilder, while the append chain
		// and the toString call stay as they are.
		assertEquals(source.replace("StringBuffer", "StringBuilder"), resolve(resolver, source)); //$NON-NLS-1$ //$NON-NLS-2$
		// The marker spans the whole declaration statement, including its semicolon.
		assertMarker(resolver.getMarkerEvents(), "StringBufferToBuilderResolver", source.indexOf("StringBuffer b"), //$NON-NLS-1$ //$NON-NLS-2$
				"StringBuffer b = new StringBuffer();".length(), null); //$NON-NLS-1$
	}

	@Test
	void dateDeprecatedResolver() throws Exception {
		String source = source("Dates", "		Date d = new Date(99, 0, 1);"); //$NON-NLS-1$ //$NON-NLS-2$
		DateDeprecatedResolver resolver = new DateDeprecatedResolver(node -> true);
		// The deprecated constructor counts years from 1900, so the literal 99 folds into 1900 +
		// 99 = 1999. An import of GregorianCalendar is added after the last import.
		assertEquals(source.replace("new Date(99, 0, 1)", "new GregorianCalendar(1999, 0, 1).getTime()") //$NON-NLS-1$ //$NON-NLS-2$
			.replace("import org.apache.commons.lang3.StringUtils;\n", //$NON-NLS-1$
					"import org.apache.commons.lang3.StringUtils;\nimport java.util.GregorianCalendar;\n"), //$NON-NLS-1$
				resolve(resolver, source));
		assertMarker(resolver.getMarkerEvents(), "DateDeprecatedResolver", source.indexOf("new Date"), //$NON-NLS-1$ //$NON-NLS-2$
				"new Date(99, 0, 1)".length(), null); //$NON-NLS-1$
	}

	@Test
	void stringFormatLineSeparatorResolver() throws Exception {
		String source = source("Newlines", "		String f = String.format(\"a\\nb\");"); //$NON-NLS-1$ //$NON-NLS-2$
		StringFormatLineSeparatorResolver resolver = new StringFormatLineSeparatorResolver(node -> true);
		// Only the literal changes, with the escape \n becoming %n, and the marker covers just
		// that literal.
		assertEquals(source.replace("\"a\\nb\"", "\"a%nb\""), resolve(resolver, source)); //$NON-NLS-1$ //$NON-NLS-2$
		assertMarker(resolver.getMarkerEvents(), "StringFormatLineSeparatorResolver", source.indexOf("\"a\\nb\""), //$NON-NLS-1$ //$NON-NLS-2$
				"\"a\\nb\"".length(), null); //$NON-NLS-1$
		// The Java text here is "C:\\new\\%s\n": the escaped backslash before new is not a
		// newline, so only the final \n becomes %n.
		String backslashes = source("Backslashes", "		String g = String.format(\"C:\\\\new\\\\%s\\n\", s);"); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(backslashes.replace("%s\\n\"", "%s%n\""), //$NON-NLS-1$ //$NON-NLS-2$
				resolve(new StringFormatLineSeparatorResolver(node -> true), backslashes));
	}

	@Test
	void primitiveBoxedForStringResolver() throws Exception {
		String source = source("Boxed", "		String t = new Integer(i).toString();\n		String u = \"\" + 3;"); //$NON-NLS-1$ //$NON-NLS-2$
		PrimitiveBoxedForStringResolver resolver = new PrimitiveBoxedForStringResolver(node -> true);
		assertEquals(source.replace("new Integer(i).toString()", "Integer.toString(i)") //$NON-NLS-1$ //$NON-NLS-2$
			.replace("\"\" + 3", "Integer.toString(3)"), resolve(resolver, source)); //$NON-NLS-1$ //$NON-NLS-2$
		List<RuleResult2> markers = resolver.getMarkerEvents();
		assertEquals(2, markers.size());
		assertMarker(markers.subList(0, 1), "PrimitiveBoxedForStringResolver", source.indexOf("new Integer"), //$NON-NLS-1$ //$NON-NLS-2$
				"new Integer(i).toString()".length(), "Integer.toString(i)"); //$NON-NLS-1$ //$NON-NLS-2$
		// The second marker covers only the empty literal "", 2 characters long, while its preview
		// shows the whole replacement.
		assertMarker(markers.subList(1, 2), "PrimitiveBoxedForStringResolver", source.indexOf("\"\" + 3"), 2, //$NON-NLS-1$ //$NON-NLS-2$
				"Integer.toString(3)"); //$NON-NLS-1$
		// With an Integer operand the source stays as written: "" + w yields "null" when w is
		// null, whereas Integer.toString(w) would unbox w and throw.
		String wrapper = source("BoxedNull", "		Integer w = null;\n		String u = \"\" + w;"); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(wrapper, resolve(new PrimitiveBoxedForStringResolver(node -> true), wrapper));
	}

	@Test
	void inefficientConstructorResolver() throws Exception {
		String source = source("Constructors", //$NON-NLS-1$
				"		Integer n = new Integer(\"1\");\n		Boolean b = Boolean.valueOf(\"true\");"); //$NON-NLS-1$
		InefficientConstructorResolver resolver = new InefficientConstructorResolver(node -> true);
		// The constructor taking a String becomes Integer.valueOf with the same argument, and
		// Boolean.valueOf with a string literal gets the boolean literal instead; the markers come
		// in source order.
		assertEquals(source.replace("new Integer(\"1\")", "Integer.valueOf(\"1\")") //$NON-NLS-1$ //$NON-NLS-2$
			.replace("Boolean.valueOf(\"true\")", "Boolean.valueOf(true)"), resolve(resolver, source)); //$NON-NLS-1$ //$NON-NLS-2$
		List<RuleResult2> markers = resolver.getMarkerEvents();
		assertEquals(2, markers.size());
		assertEquals("Integer.valueOf(\"1\")", markers.get(0) //$NON-NLS-1$
			.getCodePreview());
		assertEquals("Boolean.valueOf(true)", markers.get(1) //$NON-NLS-1$
			.getCodePreview());
		String receiver = source("ConstructorReceivers", "		int v = new Integer(\"2\").intValue();"); //$NON-NLS-1$ //$NON-NLS-2$
		// A constructor call that is the receiver of intValue() is replaced where it stands, and
		// the intValue() call stays.
		assertEquals(receiver.replace("new Integer(\"2\")", "Integer.valueOf(\"2\")"), //$NON-NLS-1$ //$NON-NLS-2$
				resolve(new InefficientConstructorResolver(node -> true), receiver));
	}

	@Test
	void trailingThrowableEmptyStringAndComputedYear() throws Exception {
		String source = source("Branches", "		log.warn(\"Failed \" + s, new RuntimeException());\n" //$NON-NLS-1$ //$NON-NLS-2$
				+ "		String t = new String();\n" //$NON-NLS-1$
				+ "		Date d = new Date(i - 1, 0, 1);"); //$NON-NLS-1$
		// The throwable stays the last argument, after the placeholder argument s.
		assertEquals(source.replace("\"Failed \" + s,", "\"Failed {}\", s,"), //$NON-NLS-1$ //$NON-NLS-2$
				resolve(new AvoidConcatenationInLoggingResolver(node -> true), source));
		// The constructor with no arguments becomes the empty literal.
		assertEquals(source.replace("new String()", "\"\""), //$NON-NLS-1$ //$NON-NLS-2$
				resolve(new RemoveNewStringConstructorResolver(node -> true), source));
		// A computed year cannot be folded, so the 1900 is added in code and i - 1 is
		// parenthesized; for i = 100 this gives 1900 + 99 = 1999.
		assertEquals(source.replace("new Date(i - 1, 0, 1)", "new GregorianCalendar(1900 + (i - 1), 0, 1).getTime()") //$NON-NLS-1$ //$NON-NLS-2$
			.replace("import org.apache.commons.lang3.StringUtils;\n", //$NON-NLS-1$
					"import org.apache.commons.lang3.StringUtils;\nimport java.util.GregorianCalendar;\n"), //$NON-NLS-1$
				resolve(new DateDeprecatedResolver(node -> true), source));
	}

	@Test
	void casesLeftAlone() throws Exception {
		// Each line is a case that the checks below expect unchanged. A charset name with no
		// StandardCharsets constant. An append whose leading 1 + 2 is numeric addition, so
		// splitting it would append 1 and 2 instead of 3. A substring offset i++ that the indexOf
		// form would write twice. A log template that already contains {}. A numeric sum before an
		// empty string. A StringBuffer that the method returns.
		String source = source("LeftAlone", "		Charset c = Charset.forName(\"windows-1252\");\n" //$NON-NLS-1$ //$NON-NLS-2$
				+ "		sb.append(1 + 2 + s);\n" //$NON-NLS-1$
				+ "		int n = s.substring(i++).indexOf(\"x\");\n" //$NON-NLS-1$
				+ "		log.info(\"{} \" + s);\n" //$NON-NLS-1$
				+ "		String t = i + i + \"\";\n" //$NON-NLS-1$
				+ "		StringBuffer b = new StringBuffer();\n		if (i > 0) return b;"); //$NON-NLS-1$
		// Each rule or resolver runs on its own against the same source, and each must return it
		// unchanged.
		assertEquals(source, TestWorkspace.apply(new UsePredefinedStandardCharsetRule(), source));
		assertEquals(source, TestWorkspace.apply(new UseStringBuilderAppendRule(), source));
		assertEquals(source, TestWorkspace.apply(new UseOffsetBasedStringMethodsRule(), source));
		assertEquals(source, resolve(new AvoidConcatenationInLoggingResolver(node -> true), source));
		assertEquals(source, resolve(new PrimitiveBoxedForStringResolver(node -> true), source));
		assertEquals(source, resolve(new StringBufferToBuilderResolver(node -> true), source));
	}
}
