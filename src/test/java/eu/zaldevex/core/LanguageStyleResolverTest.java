/*
 * Checks language and style resolvers through the resolve and assertMarker helpers of
 * LanguageStyleTest. Each test compares the whole rewritten source and the marker count, then
 * checks one or two markers for offset, length and code preview. Each input is a single package h3
 * unit. Most inputs mix cases that should change with similar cases that must stay as written, so
 * the expected string, built with String.replace, also shows what is left alone.
 */
package eu.zaldevex.core;

import static eu.zaldevex.core.LanguageStyleTest.assertMarker;
import static eu.zaldevex.core.LanguageStyleTest.resolve;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import eu.zaldevex.i18n.Messages;
import eu.zaldevex.rules.api.RuleResult2;

/**
 * The language and style resolvers whose visitors have no Rule class: their
 * markers, and the source their visitor's rewrite produces.
 */
class LanguageStyleResolverTest {

	/**
	 * A unit of package h3 holding the given type declarations.
	 */
	private static String unit(String types) {
		return "package h3;\n" + types + "\n"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	void arithmeticAssignmentResolver() throws Exception {
		String source = unit("class Arithmetic { void m(int x, int y, int a, int b) { x = x + 1; x = y + x; x = x - a - b; } }"); //$NON-NLS-1$
		// Only x = x + 1 becomes a compound assignment; x = y + x and x = x - a - b are expected
		// unchanged, hence one marker. Its preview is the rule's description message.
		assertMarker(resolve(new ArithmeticAssignmentResolver(node -> true), source, source.replace("x = x + 1;", "x += 1;"), //$NON-NLS-1$ //$NON-NLS-2$
				1).get(0), source, "x = x + 1", Messages.ArithmethicAssignmentRule_description); //$NON-NLS-1$
	}

	@Test
	void removeRedundantTypeCastResolver() throws Exception {
		String source = unit("import java.util.function.Supplier;\nclass Casts { int m(String s) { Object o = (Object) s; " //$NON-NLS-1$
				+ "Supplier<String> supplier = (Supplier<String>) () -> s; return ((String) s).length(); } }"); //$NON-NLS-1$
		// The casts to Object and to the Supplier type on the lambda stay. Only the String cast of
		// s is dropped, keeping the surrounding parentheses, so ((String) s) becomes (s).
		RuleResult2 marker = resolve(new RemoveRedundantTypeCastResolver(node -> true), source,
				source.replace("((String) s)", "(s)"), 1).get(0); //$NON-NLS-1$ //$NON-NLS-2$
		assertMarker(marker, source, "(String) s", "s"); //$NON-NLS-1$ //$NON-NLS-2$
		// The highlight length, 1, is the length of the preview text s, not of the marked cast.
		assertEquals(1, marker.getHighlightLength());
	}

	@Test
	void diamondOperatorResolver() throws Exception {
		String source = unit("""
				import java.util.*;
				class Diamond {
					List<String> l = new ArrayList<String>();
					Object o = new ArrayList<String>();
					Comparator<String> c = new Comparator<String>() {
						public int compare(String a, String b) { return 0; }
					};
					void m(List<String> p) { m(new ArrayList<String>()); }
					void v() { var inferred = new ArrayList<String>(); inferred.get(0).length(); first(new ArrayList<String>()).length(); }
					<T> T first(List<T> list) { return null; }
				}"""); //$NON-NLS-1$
		// Only the field typed List<String> and the argument to m(List<String>) get the diamond.
		// The field declared as Object, the anonymous Comparator, the var local and the argument
		// to the generic first are expected unchanged. The first of the two markers covers the
		// field's creation.
		assertMarker(resolve(new DiamondOperatorResolver(node -> true), source,
				source.replace("l = new ArrayList<String>()", "l = new ArrayList<>()") //$NON-NLS-1$ //$NON-NLS-2$
					.replace("m(new ArrayList<String>())", "m(new ArrayList<>())"), //$NON-NLS-1$ //$NON-NLS-2$
				2).get(0), source, "new ArrayList<String>()", "ArrayList<>"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	void removeEmptyStatementResolver() throws Exception {
		String source = unit("class Empty { void m(boolean c) { { f();; } if (c); } void f() {} }"); //$NON-NLS-1$
		RuleResult2 marker = resolve(new RemoveEmptyStatementResolver(node -> true), source,
				source.replace("{ f();; }", "{ f(); }"), 1).get(0); //$NON-NLS-1$ //$NON-NLS-2$
		// The marker points at the second semicolon of ;; (one past the index of the pair), with
		// length 1. The empty statement that forms the body of if (c); is expected to stay.
		assertEquals(source.indexOf(";;") + 1, marker.getOffset()); //$NON-NLS-1$
		assertEquals(1, marker.getLength());
	}

	@Test
	void enumsWithoutEqualsResolver() throws Exception {
		String source = unit("class Signs { enum Sign { PLUS, MINUS } boolean compareSign(Sign one, Sign other) { " //$NON-NLS-1$
				+ "return one.equals(other) && !one.equals(Sign.PLUS); } }"); //$NON-NLS-1$
		List<RuleResult2> markers = resolve(new EnumsWithoutEqualsResolver(node -> true), source,
				source.replace("one.equals(other) && !one.equals(Sign.PLUS)", "(one == other) && (one != Sign.PLUS)"), 2); //$NON-NLS-1$ //$NON-NLS-2$
		assertMarker(markers.get(0), source, "one.equals(other)", "one == other"); //$NON-NLS-1$ //$NON-NLS-2$
		// 12 is the length of the preview one == other. The rewrite itself wraps each comparison
		// in parentheses, but the previews do not.
		assertEquals(12, markers.get(0)
			.getHighlightLength());
		assertMarker(markers.get(1), source, "!one.equals(Sign.PLUS)", "one != Sign.PLUS"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	void guardConditionResolver() throws Exception {
		String source = unit("""
				class Guard {
					static { if (Math.random() > 0) { System.gc(); System.gc(); } }
					void m(boolean c) {
						if (c) { a(); b(); }
					}
					void n(boolean c) { if (c) { a(); } }
					void o(boolean c) {
						if (c) a();
						if (c) { a(); b(); }
					}
					void a() {}
					void b() {}
				}"""); //$NON-NLS-1$
		// String.replace changes every occurrence, and the if with two statements appears both in
		// m and as the last statement of o, so both are expected as guards and two markers follow.
		// The static initializer's if and the single-statement if in n stay.
		String guarded = source.replace("if (c) { a(); b(); }", "if (!c) {\n\t\t\treturn;\n\t\t}\n\t\ta();\n\t\tb();"); //$NON-NLS-1$ //$NON-NLS-2$
		assertMarker(resolve(new GuardConditionResolver(node -> true), source, guarded, 2).get(0), source,
				"if (c) { a(); b(); }", Messages.GuardConditionRule_description); //$NON-NLS-1$
	}

	@Test
	void indexOfToContainsResolver() throws Exception {
		String source = unit("import java.util.List;\nclass IndexOf { boolean m(List<String> list, String x) { " //$NON-NLS-1$
				+ "return list.indexOf(x) != -1 || list.indexOf(x) == -1 || list.indexOf(x) == 2; } }"); //$NON-NLS-1$
		// != -1 becomes contains and == -1 becomes its negation, while a comparison with 2 is
		// left, giving two markers.
		List<RuleResult2> markers = resolve(new IndexOfToContainsResolver(node -> true), source, source
			.replace("list.indexOf(x) != -1 || list.indexOf(x) == -1", "list.contains(x) || !list.contains(x)"), 2); //$NON-NLS-1$ //$NON-NLS-2$
		assertMarker(markers.get(0), source, "list.indexOf(x) != -1", "list.contains(x)"); //$NON-NLS-1$ //$NON-NLS-2$
		assertMarker(markers.get(1), source, "list.indexOf(x) == -1", "!list.contains(x)"); //$NON-NLS-1$ //$NON-NLS-2$
		// A second unit checks the same rewrite when the comparison is a method argument rather
		// than a return value.
		String argument = unit("import java.util.List;\nclass IndexOfArgument { void m(List<String> list, String x) { System.out.println(list.indexOf(x) != -1); } }"); //$NON-NLS-1$
		assertMarker(resolve(new IndexOfToContainsResolver(node -> true), argument,
				argument.replace("list.indexOf(x) != -1", "list.contains(x)"), 1).get(0), argument, "list.indexOf(x) != -1", "list.contains(x)"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	@Test
	void removeNullCheckBeforeInstanceofResolver() throws Exception {
		String source = unit("class NullCheck { void m(Object x) { if (x != null && x instanceof String) f(); } void f() {} }"); //$NON-NLS-1$
		// The preview is the whole rewritten if statement with a trailing newline. In the argument
		// case below it is the call expression, without a semicolon.
		assertMarker(resolve(new RemoveNullCheckBeforeInstanceofResolver(node -> true), source,
				source.replace("x != null && ", ""), 1).get(0), source, "x != null", "if (x instanceof String) f();\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		String argument = unit("class NullArgument { void m(java.util.List<Boolean> flags, Object value) { flags.add(value != null && value instanceof String); } }"); //$NON-NLS-1$
		assertMarker(resolve(new RemoveNullCheckBeforeInstanceofResolver(node -> true), argument,
				argument.replace("value != null && ", ""), 1).get(0), argument, "value != null", "flags.add(value instanceof String)"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	@Test
	void reorderModifiersResolver() throws Exception {
		String source = unit("class Modifiers { static public final int X = 1; }"); //$NON-NLS-1$
		assertMarker(resolve(new ReorderModifiersResolver(node -> true), source,
				source.replace("static public final", "public static final"), 1).get(0), source, "static public final", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				Messages.ReorderModifiersRule_description);
	}

	@Test
	void removeDoubleNegationResolver() throws Exception {
		String source = unit("class Negation { void m(boolean a) { boolean b = !!a; } }"); //$NON-NLS-1$
		assertMarker(resolve(new RemoveDoubleNegationResolver(node -> true), source, source.replace("!!a", "a"), 1) //$NON-NLS-1$ //$NON-NLS-2$
			.get(0), source, "!!a", Messages.RemoveDoubleNegationRule_description); //$NON-NLS-1$
	}

	@Test
	void removeExplicitCallToSuperResolver() throws Exception {
		String source = unit("class Super { int x; Super() { super(); x = 1; } }"); //$NON-NLS-1$
		assertMarker(resolve(new RemoveExplicitCallToSuperResolver(node -> true), source, source.replace("super(); ", ""), 1) //$NON-NLS-1$ //$NON-NLS-2$
			.get(0), source, "super();", Messages.RemoveExplicitCallToSuperRule_description); //$NON-NLS-1$
	}

	@Test
	void removeModifiersInInterfacePropertiesResolver() throws Exception {
		String source = unit("interface Constants { public static final int X = 1; public void m(); }"); //$NON-NLS-1$
		// Four markers: public, static and final on the constant, then public on the method. The
		// second marker covers static alone, and the fourth starts at the last public in the unit.
		List<RuleResult2> markers = resolve(new RemoveModifiersInInterfacePropertiesResolver(node -> true), source,
				source.replace("public static final int", "int") //$NON-NLS-1$ //$NON-NLS-2$
					.replace("public void", "void"), //$NON-NLS-1$ //$NON-NLS-2$
				4);
		assertMarker(markers.get(1), source, "static", Messages.RemoveModifiersInInterfacePropertiesRule_description); //$NON-NLS-1$
		assertEquals(source.lastIndexOf("public"), markers.get(3) //$NON-NLS-1$
			.getOffset());
	}

	@Test
	void reImplementingInterfaceResolver() throws Exception {
		String source = unit("import java.io.Serializable;\nclass A implements Serializable {}\nclass B extends A implements Serializable {}"); //$NON-NLS-1$
		// The redundant Serializable on B is removed while A keeps its own, so the marker offset
		// is the last occurrence of Serializable.
		assertEquals(source.lastIndexOf("Serializable"), resolve(new ReImplementingInterfaceResolver(node -> true), source, //$NON-NLS-1$
				source.replace("extends A implements Serializable", "extends A"), 1).get(0) //$NON-NLS-1$ //$NON-NLS-2$
			.getOffset());
	}
}
