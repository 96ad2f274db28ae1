package eu.zaldevex.core;

import static eu.zaldevex.core.LanguageStyleTest.accept;
import static eu.zaldevex.core.LanguageStyleTest.assertMarker;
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

	@Test
	void arithmeticAssignmentResolver() throws Exception {
		String source = """
				package h3;
				class Arithmetic {
					void m(int x, int y, int a, int b) {
						x = x + 1;
						x = y + x;
						x = x - a - b;
					}
				}
				"""; //$NON-NLS-1$
		ArithmeticAssignmentResolver resolver = new ArithmeticAssignmentResolver(node -> true);
		assertEquals(source.replace("x = x + 1;", "x += 1;"), accept(resolver, source)); //$NON-NLS-1$ //$NON-NLS-2$
		List<RuleResult2> markers = resolver.getMarkerEvents();
		assertEquals(1, markers.size());
		assertMarker(markers.get(0), source, "x = x + 1", Messages.ArithmethicAssignmentRule_description); //$NON-NLS-1$
	}

	@Test
	void removeRedundantTypeCastResolver() throws Exception {
		String source = """
				package h3;
				import java.util.function.Supplier;
				class Casts {
					int m(String s) {
						Object o = (Object) s;
						Supplier<String> supplier = (Supplier<String>) () -> s;
						return ((String) s).length();
					}
				}
				"""; //$NON-NLS-1$
		RemoveRedundantTypeCastResolver resolver = new RemoveRedundantTypeCastResolver(node -> true);
		assertEquals(source.replace("((String) s)", "(s)"), accept(resolver, source)); //$NON-NLS-1$ //$NON-NLS-2$
		List<RuleResult2> markers = resolver.getMarkerEvents();
		assertEquals(1, markers.size());
		assertMarker(markers.get(0), source, "(String) s", "s"); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(1, markers.get(0)
			.getHighlightLength());
	}

	@Test
	void diamondOperatorResolver() throws Exception {
		String source = """
				package h3;
				import java.util.*;
				class Diamond {
					List<String> l = new ArrayList<String>();
					Object o = new ArrayList<String>();
					Comparator<String> c = new Comparator<String>() {
						public int compare(String a, String b) { return 0; }
					};
					void m(List<String> p) {
						m(new ArrayList<String>());
					}
				}
				"""; //$NON-NLS-1$
		DiamondOperatorResolver resolver = new DiamondOperatorResolver(node -> true);
		assertEquals(source.replace("List<String> l = new ArrayList<String>()", "List<String> l = new ArrayList<>()") //$NON-NLS-1$ //$NON-NLS-2$
			.replace("m(new ArrayList<String>())", "m(new ArrayList<>())"), accept(resolver, source)); //$NON-NLS-1$ //$NON-NLS-2$
		List<RuleResult2> markers = resolver.getMarkerEvents();
		assertEquals(2, markers.size());
		assertMarker(markers.get(0), source, "new ArrayList<String>()", "ArrayList<>"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	void removeEmptyStatementResolver() throws Exception {
		String source = """
				package h3;
				class Empty {
					void m(boolean c) {
						{ f();; }
						if (c);
					}
					void f() {}
				}
				"""; //$NON-NLS-1$
		RemoveEmptyStatementResolver resolver = new RemoveEmptyStatementResolver(node -> true);
		assertEquals(source.replace("{ f();; }", "{ f(); }"), accept(resolver, source)); //$NON-NLS-1$ //$NON-NLS-2$
		List<RuleResult2> markers = resolver.getMarkerEvents();
		assertEquals(1, markers.size());
		assertEquals(source.indexOf(";;") + 1, markers.get(0) //$NON-NLS-1$
			.getOffset());
		assertEquals(1, markers.get(0)
			.getLength());
	}

	@Test
	void enumsWithoutEqualsResolver() throws Exception {
		String source = """
				package h3;
				class Signs {
					enum Sign { PLUS, MINUS }
					boolean compareSign(Sign one, Sign other) {
						return one.equals(other) && !one.equals(Sign.PLUS);
					}
				}
				"""; //$NON-NLS-1$
		EnumsWithoutEqualsResolver resolver = new EnumsWithoutEqualsResolver(node -> true);
		assertEquals(source.replace("one.equals(other) && !one.equals(Sign.PLUS)", "(one == other) && (one != Sign.PLUS)"), //$NON-NLS-1$ //$NON-NLS-2$
				accept(resolver, source));
		List<RuleResult2> markers = resolver.getMarkerEvents();
		assertEquals(2, markers.size());
		assertMarker(markers.get(0), source, "one.equals(other)", "one == other"); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(12, markers.get(0)
			.getHighlightLength());
		assertMarker(markers.get(1), source, "!one.equals(Sign.PLUS)", "one != Sign.PLUS"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	void guardConditionResolver() throws Exception {
		String source = """
				package h3;
				class Guard {
					void m(boolean c) {
						if (c) { a(); b(); }
					}
					void n(boolean c) {
						if (c) { a(); }
					}
					void a() {}
					void b() {}
				}
				"""; //$NON-NLS-1$
		GuardConditionResolver resolver = new GuardConditionResolver(node -> true);
		assertEquals(source.replace("if (c) { a(); b(); }", "if (!c) {\n\t\t\treturn;\n\t\t}\n\t\ta();\n\t\tb();"), //$NON-NLS-1$ //$NON-NLS-2$
				accept(resolver, source));
		List<RuleResult2> markers = resolver.getMarkerEvents();
		assertEquals(1, markers.size());
		assertMarker(markers.get(0), source, "if (c) { a(); b(); }", Messages.GuardConditionRule_description); //$NON-NLS-1$
	}

	@Test
	void indexOfToContainsResolver() throws Exception {
		String source = """
				package h3;
				import java.util.List;
				class IndexOf {
					boolean m(List<String> list, String x) {
						return list.indexOf(x) != -1 || list.indexOf(x) == -1 || list.indexOf(x) == 2;
					}
				}
				"""; //$NON-NLS-1$
		IndexOfToContainsResolver resolver = new IndexOfToContainsResolver(node -> true);
		assertEquals(source.replace("list.indexOf(x) != -1 || list.indexOf(x) == -1", "list.contains(x) || !list.contains(x)"), //$NON-NLS-1$ //$NON-NLS-2$
				accept(resolver, source));
		List<RuleResult2> markers = resolver.getMarkerEvents();
		assertEquals(2, markers.size());
		assertMarker(markers.get(0), source, "list.indexOf(x) != -1", "list.contains(x)"); //$NON-NLS-1$ //$NON-NLS-2$
		assertMarker(markers.get(1), source, "list.indexOf(x) == -1", "!list.contains(x)"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	void removeNullCheckBeforeInstanceofResolver() throws Exception {
		String source = """
				package h3;
				class NullCheck {
					void m(Object x) {
						if (x != null && x instanceof String) f();
					}
					void f() {}
				}
				"""; //$NON-NLS-1$
		RemoveNullCheckBeforeInstanceofResolver resolver = new RemoveNullCheckBeforeInstanceofResolver(node -> true);
		assertEquals(source.replace("x != null && ", ""), accept(resolver, source)); //$NON-NLS-1$ //$NON-NLS-2$
		List<RuleResult2> markers = resolver.getMarkerEvents();
		assertEquals(1, markers.size());
		assertMarker(markers.get(0), source, "x != null", "if (x instanceof String) f();\n"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	void reorderModifiersResolver() throws Exception {
		String source = """
				package h3;
				class Modifiers {
					static public final int X = 1;
				}
				"""; //$NON-NLS-1$
		ReorderModifiersResolver resolver = new ReorderModifiersResolver(node -> true);
		assertEquals(source.replace("static public final", "public static final"), accept(resolver, source)); //$NON-NLS-1$ //$NON-NLS-2$
		List<RuleResult2> markers = resolver.getMarkerEvents();
		assertEquals(1, markers.size());
		assertMarker(markers.get(0), source, "static public final", Messages.ReorderModifiersRule_description); //$NON-NLS-1$
	}

	@Test
	void removeDoubleNegationResolver() throws Exception {
		String source = """
				package h3;
				class Negation {
					void m(boolean a) {
						boolean b = !!a;
					}
				}
				"""; //$NON-NLS-1$
		RemoveDoubleNegationResolver resolver = new RemoveDoubleNegationResolver(node -> true);
		assertEquals(source.replace("!!a", "a"), accept(resolver, source)); //$NON-NLS-1$ //$NON-NLS-2$
		List<RuleResult2> markers = resolver.getMarkerEvents();
		assertEquals(1, markers.size());
		assertMarker(markers.get(0), source, "!!a", Messages.RemoveDoubleNegationRule_description); //$NON-NLS-1$
	}

	@Test
	void removeExplicitCallToSuperResolver() throws Exception {
		String source = """
				package h3;
				class Super {
					int x;
					Super() { super(); x = 1; }
				}
				"""; //$NON-NLS-1$
		RemoveExplicitCallToSuperResolver resolver = new RemoveExplicitCallToSuperResolver(node -> true);
		assertEquals(source.replace("super(); ", ""), accept(resolver, source)); //$NON-NLS-1$ //$NON-NLS-2$
		List<RuleResult2> markers = resolver.getMarkerEvents();
		assertEquals(1, markers.size());
		assertMarker(markers.get(0), source, "super();", Messages.RemoveExplicitCallToSuperRule_description); //$NON-NLS-1$
	}

	@Test
	void removeModifiersInInterfacePropertiesResolver() throws Exception {
		String source = """
				package h3;
				interface Constants {
					public static final int X = 1;
					public void m();
				}
				"""; //$NON-NLS-1$
		RemoveModifiersInInterfacePropertiesResolver resolver = new RemoveModifiersInInterfacePropertiesResolver(
				node -> true);
		assertEquals(source.replace("public static final int", "int") //$NON-NLS-1$ //$NON-NLS-2$
			.replace("public void", "void"), accept(resolver, source)); //$NON-NLS-1$ //$NON-NLS-2$
		List<RuleResult2> markers = resolver.getMarkerEvents();
		assertEquals(4, markers.size());
		assertMarker(markers.get(1), source, "static", Messages.RemoveModifiersInInterfacePropertiesRule_description); //$NON-NLS-1$
		assertEquals(source.lastIndexOf("public"), markers.get(3) //$NON-NLS-1$
			.getOffset());
	}

	@Test
	void reImplementingInterfaceResolver() throws Exception {
		String source = """
				package h3;
				import java.io.Serializable;
				class A implements Serializable {}
				class B extends A implements Serializable {}
				"""; //$NON-NLS-1$
		ReImplementingInterfaceResolver resolver = new ReImplementingInterfaceResolver(node -> true);
		assertEquals(source.replace("extends A implements Serializable", "extends A"), accept(resolver, source)); //$NON-NLS-1$ //$NON-NLS-2$
		List<RuleResult2> markers = resolver.getMarkerEvents();
		assertEquals(1, markers.size());
		assertEquals(source.lastIndexOf("Serializable"), markers.get(0) //$NON-NLS-1$
			.getOffset());
	}
}
