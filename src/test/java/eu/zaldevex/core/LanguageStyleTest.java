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
	 * Lets the unit of the source accept the resolver and returns the source
	 * its rewrite produces.
	 */
	static String accept(AbstractASTRuleVisitor resolver, String source) throws Exception {
		CompilationUnit astRoot = TestWorkspace.parse(source);
		astRoot.accept(resolver);
		return TestWorkspace.rewrite(astRoot, resolver.getASTRewrite());
	}

	/**
	 * Asserts that the marker covers the first occurrence of the text and shows
	 * the preview.
	 */
	static void assertMarker(RuleResult2 marker, String source, String marked, String preview) {
		assertEquals(source.indexOf(marked), marker.getOffset());
		assertEquals(marked.length(), marker.getLength());
		assertEquals(preview, marker.getCodePreview());
	}

	private static final String TERNARY = """
			package h1;
			class Ternary {
				int x;
				void m(boolean c) {
					if (c) { x = 1; } else { x = 2; }
				}
			}
			"""; //$NON-NLS-1$

	@Test
	void useTernaryOperatorRule() throws Exception {
		assertEquals(TERNARY.replace("if (c) { x = 1; } else { x = 2; }", "x = c ? 1 : 2;"), //$NON-NLS-1$ //$NON-NLS-2$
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
		assertEquals(source.replace(" else if (b) { return 2; } else { return 3; }", "\n\t\telse\n\t\t\treturn b ? 2 : 3;"), //$NON-NLS-1$ //$NON-NLS-2$
				TestWorkspace.apply(new UseTernaryOperatorRule(), source));
	}

	@Test
	void useTernaryOperatorResolver() throws Exception {
		UseTernaryOperatorResolver resolver = new UseTernaryOperatorResolver(node -> true);
		accept(resolver, TERNARY);
		List<RuleResult2> markers = resolver.getMarkerEvents();
		assertEquals(1, markers.size());
		assertMarker(markers.get(0), TERNARY, "if (c) { x = 1; } else { x = 2; }", //$NON-NLS-1$
				Messages.UseTernaryOperatorRule_description);
		assertEquals(5, markers.get(0)
			.getWeight());
	}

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

	@Test
	void replaceRequestMappingAnnotationRule() throws Exception {
		String expected = REQUEST_MAPPING
			.replace("RequestMethod;\n", "RequestMethod;\nimport org.springframework.web.bind.annotation.GetMapping;\n") //$NON-NLS-1$ //$NON-NLS-2$
			.replace("@RequestMapping(method = RequestMethod.GET, path = \"/u\")", "@GetMapping(path = \"/u\")"); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(expected, TestWorkspace.apply(new ReplaceRequestMappingAnnotationRule(), REQUEST_MAPPING));
	}

	@Test
	void replaceRequestMappingAnnotationRuleNeedsSpringWeb() throws Exception {
		assertTrue(new ReplaceRequestMappingAnnotationRule().isApplicable(TestWorkspace.project()));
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
		ReplaceRequestMappingAnnotationEventResolver resolver = new ReplaceRequestMappingAnnotationEventResolver(
				node -> true);
		accept(resolver, REQUEST_MAPPING);
		List<RuleResult2> markers = resolver.getMarkerEvents();
		assertEquals(1, markers.size());
		assertMarker(markers.get(0), REQUEST_MAPPING, "@RequestMapping(method = RequestMethod.GET, path = \"/u\")", //$NON-NLS-1$
				Messages.ReplaceRequestMappingAnnotationRule_description);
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
		BracketsToControlResolver resolver = new BracketsToControlResolver(node -> true);
		String result = accept(resolver, source);
		assertEquals(source.replace("if (c) f(); else g();", "if (c) {\n\t\t\tf();\n\t\t} else {\n\t\t\tg();\n\t\t}") //$NON-NLS-1$ //$NON-NLS-2$
			.replace("if (c) f(); else if (!c) g();", //$NON-NLS-1$
					"if (c) {\n\t\t\tf();\n\t\t} else if (!c) {\n\t\t\tg();\n\t\t}"), //$NON-NLS-1$
				result);
		List<RuleResult2> markers = resolver.getMarkerEvents();
		assertEquals(4, markers.size());
		assertMarker(markers.get(0), source, "f();", Messages.BracketsToControlRule_description); //$NON-NLS-1$
	}

	@Test
	void collapseIfStatementsResolver() throws Exception {
		String source = """
				package h1;
				class Collapse {
					void m(boolean a, boolean b) {
						if (a) { if (b) { f(); } }
					}
					void f() {}
				}
				"""; //$NON-NLS-1$
		CollapseIfStatementsResolver resolver = new CollapseIfStatementsResolver(node -> true);
		assertEquals(source.replace("if (a) { if (b) { f(); } }", "if (a && b) { f(); }"), accept(resolver, source)); //$NON-NLS-1$ //$NON-NLS-2$
		List<RuleResult2> markers = resolver.getMarkerEvents();
		assertEquals(1, markers.size());
		assertMarker(markers.get(0), source, "if (a) { if (b) { f(); } }", //$NON-NLS-1$
				Messages.CollapseIfStatementsRule_description);
	}

	@Test
	void collapseIfStatementsResolverUsesAFlagForComplexConditions() throws Exception {
		String source = """
				package h1;
				class CollapseFlag {
					void m(boolean a, boolean b, boolean c) {
						if (a || b) { if (c) { f(); } }
					}
					void f() {}
				}
				"""; //$NON-NLS-1$
		assertEquals(source.replace("if (a || b) { if (c) { f(); } }", //$NON-NLS-1$
				"boolean condition = (a || b) && c;\n\t\tif (condition) { f(); }"), //$NON-NLS-1$
				accept(new CollapseIfStatementsResolver(node -> true), source));
	}

	@Test
	void multiVariableDeclarationLineResolver() throws Exception {
		String source = """
				package h1;
				class Split {
					int f, g;
					void m() {
						int a = 1, b;
					}
				}
				"""; //$NON-NLS-1$
		MultiVariableDeclarationLineResolver resolver = new MultiVariableDeclarationLineResolver(node -> true);
		assertEquals(source.replace("int f, g;", "int f;\n\tint g;") //$NON-NLS-1$ //$NON-NLS-2$
			.replace("int a = 1, b;", "int a = 1;\n\t\tint b;"), accept(resolver, source)); //$NON-NLS-1$ //$NON-NLS-2$
		List<RuleResult2> markers = resolver.getMarkerEvents();
		assertEquals(2, markers.size());
		assertMarker(markers.get(1), source, "int a = 1, b;", Messages.MultiVariableDeclarationLineRule_description); //$NON-NLS-1$
	}

	@Test
	void primitiveObjectUseEqualsResolver() throws Exception {
		String source = """
				package h1;
				class Wrappers {
					boolean m(Integer a, Integer b) {
						return a != b && a != 1;
					}
				}
				"""; //$NON-NLS-1$
		PrimitiveObjectUseEqualsResolver resolver = new PrimitiveObjectUseEqualsResolver(node -> true);
		assertEquals(source.replace("a != b &&", "!a.equals(b) &&"), accept(resolver, source)); //$NON-NLS-1$ //$NON-NLS-2$
		List<RuleResult2> markers = resolver.getMarkerEvents();
		assertEquals(1, markers.size());
		assertMarker(markers.get(0), source, "a != b", Messages.PrimitiveObjectUseEqualsRule_description); //$NON-NLS-1$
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
		ReplaceWrongClassForLoggerResolver resolver = new ReplaceWrongClassForLoggerResolver(node -> true);
		assertEquals(source.replace("getLogger(Bar.class)", "getLogger(Foo.class)"), accept(resolver, source)); //$NON-NLS-1$ //$NON-NLS-2$
		List<RuleResult2> markers = resolver.getMarkerEvents();
		assertEquals(1, markers.size());
		assertMarker(markers.get(0), source, "Bar.class", Messages.ReplaceWrongClassForLoggerRule_description); //$NON-NLS-1$
	}
}
