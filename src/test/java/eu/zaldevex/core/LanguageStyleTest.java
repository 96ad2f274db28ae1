/*
 * Tests language and style rules, each run whole through TestWorkspace.apply, and the resolvers of
 * their visitors. A resolver test checks the rewritten source, the marker count and one marker's
 * span and preview. The resolve and assertMarker helpers are package-visible and are also imported
 * by LanguageStyleResolverTest, so changing their behaviour affects both classes. Several inputs
 * hold cases that must stay unchanged next to ones that change.
 */
package eu.zaldevex.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.junit.jupiter.api.Test;

import eu.zaldevex.TestWorkspace;
import eu.zaldevex.i18n.Messages;
import eu.zaldevex.rules.api.AbstractASTRuleVisitor;
import eu.zaldevex.rules.api.RuleResult2;

/**
 * The language and style rules, and the resolvers of their visitors.
 */
class LanguageStyleTest {

	/**
	 * Lets the unit of the source accept the resolver, asserts the source its
	 * rewrite produces and the number of markers, and returns the markers.
	 */
	static List<RuleResult2> resolve(AbstractASTRuleVisitor resolver, String source, String rewritten, int count)
			throws Exception {
		// The markers are read after the rewrite is compared, from the same resolver that walked
		// the unit, and the count check covers every marker, not just the ones the caller
		// inspects.
		CompilationUnit astRoot = TestWorkspace.parse(source);
		astRoot.accept(resolver);
		assertEquals(rewritten, TestWorkspace.rewrite(astRoot, resolver.getASTRewrite()));
		assertEquals(count, resolver.getMarkerEvents()
			.size());
		return resolver.getMarkerEvents();
	}

	/**
	 * Asserts that the marker covers the first occurrence of the text and shows
	 * the preview.
	 */
	static void assertMarker(RuleResult2 marker, String source, String marked, String preview) {
		// The offset is the first occurrence of marked, so callers pick text whose first match is
		// the marked node.
		assertEquals(source.indexOf(marked), marker.getOffset());
		assertEquals(marked.length(), marker.getLength());
		assertEquals(preview, marker.getCodePreview());
	}

	/**
	 * Shared by the rule test and the resolver test; TERNARY wraps it in a one-line package h1
	 * unit.
	 */
	private static final String IF_ELSE = "if (c) { x = 1; } else { x = 2; }"; //$NON-NLS-1$

	private static final String TERNARY = "package h1;\nclass Ternary { int x; void m(boolean c) { " + IF_ELSE + " } }\n"; //$NON-NLS-1$ //$NON-NLS-2$

	private static final String MAPPING = "@RequestMapping(method = RequestMethod.GET, path = \"/u\")"; //$NON-NLS-1$

	private static final String REQUEST_MAPPING = """
			package h2;
			import org.springframework.web.bind.annotation.RequestMapping;
			import org.springframework.web.bind.annotation.RequestMethod;
			@RequestMapping(path = "/c")
			class Controller {
				@RequestMapping(method = RequestMethod.GET, path = "/u") void get() {}
				@RequestMapping(method = RequestMethod.HEAD, path = "/h") void head() {}
			}
			"""; //$NON-NLS-1$

	private static final String GET_MAPPING = REQUEST_MAPPING
		.replace("RequestMethod;\n", "RequestMethod;\nimport org.springframework.web.bind.annotation.GetMapping;\n") //$NON-NLS-1$ //$NON-NLS-2$
		.replace(MAPPING, "@GetMapping(path = \"/u\")"); //$NON-NLS-1$

	@Test
	void useTernaryOperatorRule() throws Exception {
		assertEquals(TERNARY.replace(IF_ELSE, "x = c ? 1 : 2;"), //$NON-NLS-1$
				TestWorkspace.apply(new UseTernaryOperatorRule(), TERNARY));
	}

	@Test
	void useTernaryOperatorRuleOnReturnsAndElseIfChains() throws Exception {
		String source = """
				package h1;
				class TernaryReturn {
					int m(boolean a, boolean b) {
						if (a) return 1; else if (b) { return 2; } else { return 3; }
					}
				}
				"""; //$NON-NLS-1$
		// The outer if keeps returning 1. Only its else-if chain, where both branches return,
		// collapses into one ternary return on its own indented else line.
		assertEquals(source.replace(" else if (b) { return 2; } else { return 3; }", "\n\t\telse\n\t\t\treturn b ? 2 : 3;"), //$NON-NLS-1$ //$NON-NLS-2$
				TestWorkspace.apply(new UseTernaryOperatorRule(), source));
	}

	@Test
	void useTernaryOperatorResolver() throws Exception {
		assertMarker(resolve(new UseTernaryOperatorResolver(node -> true), TERNARY,
				TERNARY.replace(IF_ELSE, "x = c ? 1 : 2;"), 1).get(0), TERNARY, IF_ELSE, //$NON-NLS-1$
				Messages.UseTernaryOperatorRule_description);
		String nested = "package h1;\nclass NestedTernary { int x; void m(boolean c, boolean d) { if (c) { if (d) { x = 1; } else { x = 2; } m(d, c); } } }\n"; //$NON-NLS-1$
		// This predicate admits only nodes whose string form starts with if (d). The outer if,
		// whose block also calls m, is therefore not rewritten, while the inner if is, giving a
		// single marker.
		assertMarker(resolve(new UseTernaryOperatorResolver(node -> node.toString()
			.startsWith("if (d)")), nested, nested.replace("if (d) { x = 1; } else { x = 2; }", "x = d ? 1 : 2;"), 1).get(0), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				nested, "if (d) { x = 1; } else { x = 2; }", Messages.UseTernaryOperatorRule_description); //$NON-NLS-1$
	}

	@Test
	void replaceRequestMappingAnnotationRule() throws Exception {
		assertEquals(GET_MAPPING, TestWorkspace.apply(new ReplaceRequestMappingAnnotationRule(), REQUEST_MAPPING));
	}

	@Test
	void replaceRequestMappingAnnotationRuleNeedsSpringWeb() throws Exception {
		assertTrue(new ReplaceRequestMappingAnnotationRule().isApplicable(TestWorkspace.project()));
		// A new Java 17 project whose classpath entries with a last segment starting with
		// spring-web are removed. The same rule must then report itself not applicable.
		IJavaProject project = TestWorkspace.createProject("nospring", JavaCore.VERSION_17); //$NON-NLS-1$
		project.setRawClasspath(Arrays.stream(project.getRawClasspath())
			.filter(entry -> !entry.getPath()
				.lastSegment()
				.startsWith("spring-web")) //$NON-NLS-1$
			.toArray(IClasspathEntry[]::new), null);
		assertFalse(new ReplaceRequestMappingAnnotationRule().isApplicable(project));
	}

	@Test
	void replaceRequestMappingAnnotationEventResolver() throws Exception {
		// MAPPING first occurs on the GET method. The class-level annotation begins
		// @RequestMapping(path and so does not match.
		assertMarker(resolve(new ReplaceRequestMappingAnnotationEventResolver(node -> true), REQUEST_MAPPING,
				GET_MAPPING, 1).get(0), REQUEST_MAPPING, MAPPING, Messages.ReplaceRequestMappingAnnotationRule_description);
	}

	@Test
	void bracketsToControlResolver() throws Exception {
		String source = """
				package h1;
				class Brackets {
					void m(boolean c) {
						if (c) f(); else g();
						if (c) f(); else if (!c) g();
					}
					void f() {}
					void g() {}
				}
				"""; //$NON-NLS-1$
		String braced = "if (c) {\n\t\t\tf();\n\t\t} else "; //$NON-NLS-1$
		// Four markers, one per unbraced branch, the first covering f() of the first if. In the
		// second statement the nested if gets braces but stays after else on the same line,
		// keeping the else-if form.
		assertMarker(resolve(new BracketsToControlResolver(node -> true), source,
				source.replace("if (c) f(); else g();", braced + "{\n\t\t\tg();\n\t\t}") //$NON-NLS-1$ //$NON-NLS-2$
					.replace("if (c) f(); else if (!c) g();", braced + "if (!c) {\n\t\t\tg();\n\t\t}"), //$NON-NLS-1$ //$NON-NLS-2$
				4).get(0), source, "f();", Messages.BracketsToControlRule_description); //$NON-NLS-1$
	}

	@Test
	void collapseIfStatementsResolver() throws Exception {
		String source = """
				package h1;
				class Collapse {
					void m(boolean a, boolean b, boolean c, boolean d) {
						if (a) { if (b) { f(); } }
						if (a || b) { if (c) { f(); } }
						if (a ? b : c) { if (d) { f(); } }
					}
					void f() {}
				}
				"""; //$NON-NLS-1$
		String simple = "if (a) { if (b) { f(); } }"; //$NON-NLS-1$
		// A plain condition is merged with && in place. An outer condition using || or ?: is
		// instead parenthesised into a new boolean local, and the second such local is named
		// condition1 so that it does not clash with condition in the same method.
		assertMarker(resolve(new CollapseIfStatementsResolver(node -> true), source,
				source.replace(simple, "if (a && b) { f(); }") //$NON-NLS-1$
					.replace("if (a || b) { if (c) { f(); } }", //$NON-NLS-1$
							"boolean condition = (a || b) && c;\n\t\tif (condition) { f(); }") //$NON-NLS-1$
					.replace("if (a ? b : c) { if (d) { f(); } }", //$NON-NLS-1$
							"boolean condition1 = (a ? b : c) && d;\n\t\tif (condition1) { f(); }"), //$NON-NLS-1$
				3).get(0), source, simple, Messages.CollapseIfStatementsRule_description);
	}

	@Test
	void multiVariableDeclarationLineResolver() throws Exception {
		String source = """
				package h1;
				class Split {
					int f, g;
					void m() {
						int a = 1, b;
						// bounds
						int lo = 0, hi = 10; // trailing note
					}
				}
				"""; //$NON-NLS-1$
		// Fields and locals are both split, at their own indentation. The leading comment stays
		// put, and the trailing comment stays on the first declaration. The second of the three
		// markers is the local a, b line.
		assertMarker(resolve(new MultiVariableDeclarationLineResolver(node -> true), source,
				source.replace("int f, g;", "int f;\n\tint g;") //$NON-NLS-1$ //$NON-NLS-2$
					.replace("int a = 1, b;", "int a = 1;\n\t\tint b;") //$NON-NLS-1$ //$NON-NLS-2$
					.replace(", hi = 10; // trailing note", "; // trailing note\n\t\tint hi = 10;"), //$NON-NLS-1$ //$NON-NLS-2$
				3).get(1), source, "int a = 1, b;", Messages.MultiVariableDeclarationLineRule_description); //$NON-NLS-1$
	}

	@Test
	void primitiveObjectUseEqualsResolver() throws Exception {
		String source = "package h1;\nclass Wrappers { boolean m(Integer a, Integer b) { return a != b && a != 1; }\n" //$NON-NLS-1$
				+ "boolean n(String first, String second, String whole) { return first + second == whole; } }\n"; //$NON-NLS-1$
		// Wrapper comparison a != b becomes negated equals, but a != 1 against an int literal
		// stays. A string concatenation compared with == is parenthesised before equals, giving
		// two markers.
		assertMarker(resolve(new PrimitiveObjectUseEqualsResolver(node -> true), source,
				source.replace("a != b &&", "!a.equals(b) &&") //$NON-NLS-1$ //$NON-NLS-2$
					.replace("first + second == whole", "(first + second).equals(whole)"), 2).get(0), source, "a != b", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				Messages.PrimitiveObjectUseEqualsRule_description);
	}

	@Test
	void replaceWrongClassForLoggerResolver() throws Exception {
		String source = """
				package h1;
				import org.slf4j.Logger;
				import org.slf4j.LoggerFactory;
				class Foo {
					Logger wrong = LoggerFactory.getLogger(Bar.class);
					Logger right = LoggerFactory.getLogger(Foo.class);
					Object other = String.valueOf(Bar.class);
				}
				class Bar {}
				"""; //$NON-NLS-1$
		// Only the logger in Foo created with Bar.class is corrected. The logger already using
		// Foo.class and the non-logger use of Bar.class in valueOf stay, and the marker covers the
		// first Bar.class.
		assertMarker(resolve(new ReplaceWrongClassForLoggerResolver(node -> true), source,
				source.replace("getLogger(Bar.class)", "getLogger(Foo.class)"), 1).get(0), source, "Bar.class", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				Messages.ReplaceWrongClassForLoggerRule_description);
	}
}
