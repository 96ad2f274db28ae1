/*
 * Checks JUnit resolvers by parsing a source string, letting the unit accept a resolver, and
 * comparing the source produced by the resolver's rewrite with an expected string. Each expected
 * string is built from the input, either by listing it in full or by applying String.replace, so
 * that only the intended spans differ. The same resolver object then supplies its marker events,
 * and the tests check their count, resolver name, offset, length and 1-based line number. The last
 * test checks whether TestClassMethodVisitor reports a test method for two small classes.
 */
package eu.zaldevex.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.eclipse.jdt.core.dom.CompilationUnit;
import org.junit.jupiter.api.Test;

import eu.zaldevex.TestWorkspace;
import eu.zaldevex.i18n.Messages;
import eu.zaldevex.rules.api.AbstractASTRuleVisitor;
import eu.zaldevex.rules.api.RuleResult2;

/**
 * The JUnit resolvers: each reports its markers, and the rewrite of
 * the visitor it extends is the fix; and the JUnit 3 test-method check.
 */
class JUnitRewritesTest {

	private static final String EXPECTED_EXCEPTION_HEAD = "import java.io.IOException;\n" //$NON-NLS-1$
			+ "import org.junit.Rule;\n" //$NON-NLS-1$
			+ "import org.junit.Test;\n" //$NON-NLS-1$
			+ "import org.junit.rules.ExpectedException;\n"; //$NON-NLS-1$

	/** Lets the unit accept the visitor and returns the source its rewrite gives. */
	private static String run(AbstractASTRuleVisitor visitor, String source) throws Exception {
		CompilationUnit astRoot = TestWorkspace.parse(source);
		astRoot.accept(visitor);
		// The rewrite is read only after accept has returned, so it holds every change the visitor
		// recorded during the walk.
		return TestWorkspace.rewrite(astRoot, visitor.getASTRewrite());
	}

	/**
	 * The expected offset is the first occurrence of code in source, so each marked snippet must
	 * first appear at the marked spot. For example, read() is first found in the body of t, not in
	 * the declaration of read further down.
	 */
	private static void assertMarker(RuleResult2 marker, String resolverName, String source, String code, int line) {
		assertEquals(resolverName, marker.getResolverName());
		assertEquals(source.indexOf(code), marker.getOffset());
		assertEquals(code.length(), marker.getLength());
		assertEquals(line, marker.getLineNumber());
	}

	@Test
	void expectedExceptionRuleBecomesAssertThrows() throws Exception {
		String source = "package e1;\n" //$NON-NLS-1$
				+ EXPECTED_EXCEPTION_HEAD
				+ "public class A {\n" //$NON-NLS-1$
				+ "	@Rule public ExpectedException thrown = ExpectedException.none();\n" //$NON-NLS-1$
				+ "	@Test public void t() throws IOException { thrown.expect(IOException.class); read(); }\n" //$NON-NLS-1$
				+ "	@Test public void m() throws IOException { thrown.expect(IOException.class); thrown.expectMessage(\"boom\"); read(1); }\n" //$NON-NLS-1$
				+ "	void read() throws IOException { }\n" //$NON-NLS-1$
				+ "	void read(int i) throws IOException { }\n" //$NON-NLS-1$
				+ "}\n"; //$NON-NLS-1$
		// The predicate accepts every node, so every candidate in the unit is rewritten and
		// reported.
		ReplaceJUnitExpectedExceptionResolver resolver = new ReplaceJUnitExpectedExceptionResolver(node -> true);
		String result = run(resolver, source);
		// The expected output keeps the @Rule field and its imports but drops throws IOException
		// from both tests. A lone expect becomes assertThrows around the last call. An added
		// expectMessage makes the result bind the thrown exception and check its message with
		// JUnit 4's assertTrue on contains. Both static imports are appended after the existing
		// imports, in this order.
		assertEquals("package e1;\n" //$NON-NLS-1$
				+ EXPECTED_EXCEPTION_HEAD
				+ "import static org.junit.jupiter.api.Assertions.assertThrows;\n" //$NON-NLS-1$
				+ "import static org.junit.Assert.assertTrue;\n" //$NON-NLS-1$
				+ "public class A {\n" //$NON-NLS-1$
				+ "	@Rule public ExpectedException thrown = ExpectedException.none();\n" //$NON-NLS-1$
				+ "	@Test public void t() { assertThrows(IOException.class, () -> read()); }\n" //$NON-NLS-1$
				+ "	@Test public void m() { IOException exception = assertThrows(IOException.class, () -> read(1));\n" //$NON-NLS-1$
				+ "	assertTrue(exception.getMessage().contains(\"boom\")); }\n" //$NON-NLS-1$
				+ "	void read() throws IOException { }\n" //$NON-NLS-1$
				+ "	void read(int i) throws IOException { }\n" //$NON-NLS-1$
				+ "}\n", result); //$NON-NLS-1$
		List<RuleResult2> markers = resolver.getMarkerEvents();
		assertEquals(2, markers.size());
		assertMarker(markers.get(0), "ReplaceJUnitExpectedExceptionResolver", source, "read()", 8); //$NON-NLS-1$ //$NON-NLS-2$
		assertMarker(markers.get(1), "ReplaceJUnitExpectedExceptionResolver", source, "read(1)", 9); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(Messages.ReplaceJUnitExpectedExceptionRule_name, markers.get(0)
			.getName());
	}

	@Test
	void expectedExceptionKeepsCauseMatchersAndSkipsWhatCannotMove() throws Exception {
		String source = "package e2;\n" //$NON-NLS-1$
				+ EXPECTED_EXCEPTION_HEAD
				+ "import org.hamcrest.Matcher;\n" //$NON-NLS-1$
				+ "public class A {\n" //$NON-NLS-1$
				+ "	@Rule public ExpectedException thrown = ExpectedException.none();\n" //$NON-NLS-1$
				+ "	Matcher<Throwable> cause;\n" //$NON-NLS-1$
				+ "	@Test public void c() throws IOException { thrown.expect(IOException.class); thrown.expectCause(cause); read(); }\n" //$NON-NLS-1$
				+ "	@Test public void notLast() throws IOException { thrown.expect(IOException.class); read(); clean(); }\n" //$NON-NLS-1$
				+ "	@Test public void unresolved() throws IOException { thrown.expect(IOException.class); missing(); }\n" //$NON-NLS-1$
				+ "	@Test public void unknownType() throws IOException { thrown.expect(IOException.class); read(); new Missing(); }\n" //$NON-NLS-1$
				+ "	void read() throws IOException { }\n" //$NON-NLS-1$
				+ "	void clean() { }\n" //$NON-NLS-1$
				+ "}\n"; //$NON-NLS-1$
		ReplaceJUnitExpectedExceptionResolver resolver = new ReplaceJUnitExpectedExceptionResolver(node -> true);
		String result = run(resolver, source);
		// Only method c changes, and its expectCause becomes Hamcrest's assertThat on getCause.
		// notLast has a statement after the call, unresolved calls an undeclared method, and
		// unknownType uses an undeclared type, and all three are expected to stay as written.
		assertEquals(source.replace("import org.hamcrest.Matcher;\n", "import org.hamcrest.Matcher;\n" //$NON-NLS-1$ //$NON-NLS-2$
				+ "import static org.junit.jupiter.api.Assertions.assertThrows;\n" //$NON-NLS-1$
				+ "import static org.hamcrest.MatcherAssert.assertThat;\n") //$NON-NLS-1$
			.replace("c() throws IOException { thrown.expect(IOException.class); thrown.expectCause(cause); read(); }", //$NON-NLS-1$
					"c() { IOException exception = assertThrows(IOException.class, () -> read());\n" //$NON-NLS-1$
							+ "	assertThat(exception.getCause(), cause); }"), //$NON-NLS-1$
				result);
		// One marker, for c alone, agrees with the three methods that are left unchanged.
		assertEquals(1, resolver.getMarkerEvents()
			.size());
	}

	@Test
	void expectedAnnotationBecomesAssertThrows() throws Exception {
		String source = "package e3;\n" //$NON-NLS-1$
				+ "import java.io.IOException;\n" //$NON-NLS-1$
				+ "import org.junit.Test;\n" //$NON-NLS-1$
				+ "public class A {\n" //$NON-NLS-1$
				+ "	@Test(expected = IOException.class) public void t() throws IOException { read(); }\n" //$NON-NLS-1$
				+ "	@Test(expected = IOException.class, timeout = 10) public void both() throws IOException { read(); }\n" //$NON-NLS-1$
				+ "	@Test(expected = IOException.class) public void notLast() throws IOException { read(); toString(); }\n" //$NON-NLS-1$
				+ "	void read() throws IOException { }\n" //$NON-NLS-1$
				+ "}\n"; //$NON-NLS-1$
		ReplaceJUnitExpectedAnnotationResolver resolver = new ReplaceJUnitExpectedAnnotationResolver(node -> true);
		String result = run(resolver, source);
		// The expected attribute is removed from the annotation while other attributes such as
		// timeout = 10 stay. notLast, whose call is not the last statement, is left as it is.
		assertEquals(source.replace("import org.junit.Test;\n", //$NON-NLS-1$
				"import org.junit.Test;\nimport static org.junit.jupiter.api.Assertions.assertThrows;\n") //$NON-NLS-1$
			.replace("@Test(expected = IOException.class) public void t() throws IOException { read(); }", //$NON-NLS-1$
					"@Test public void t() { assertThrows(IOException.class, () -> read()); }") //$NON-NLS-1$
			.replace("@Test(expected = IOException.class, timeout = 10) public void both() throws IOException { read(); }", //$NON-NLS-1$
					"@Test(timeout = 10) public void both() { assertThrows(IOException.class, () -> read()); }"), //$NON-NLS-1$
				result);
		List<RuleResult2> markers = resolver.getMarkerEvents();
		assertEquals(2, markers.size());
		assertMarker(markers.get(0), "ReplaceJUnitExpectedAnnotationPropertyResolver", source, //$NON-NLS-1$
				"@Test(expected = IOException.class)", 5); //$NON-NLS-1$
		assertEquals(Messages.ReplaceJUnitExpectedAnnotationPropertyRule_name, markers.get(0)
			.getName());
	}

	@Test
	void timeoutAnnotationBecomesAssertTimeoutPreemptively() throws Exception {
		String source = "package e4;\n" //$NON-NLS-1$
				+ "import org.junit.Test;\n" //$NON-NLS-1$
				+ "public class A {\n" //$NON-NLS-1$
				+ "	@Test(timeout = 500) public void t() { work(); }\n" //$NON-NLS-1$
				+ "	@Test public void plain() { work(); }\n" //$NON-NLS-1$
				+ "	void work() { }\n" //$NON-NLS-1$
				+ "}\n"; //$NON-NLS-1$
		ReplaceJUnitTimeoutAnnotationResolver resolver = new ReplaceJUnitTimeoutAnnotationResolver(node -> true);
		String result = run(resolver, source);
		// The timeout value 500 becomes Duration.ofMillis(500), and the body is wrapped in a block
		// lambda across three lines. Two imports are added after org.junit.Test, and the method
		// without a timeout keeps its form.
		assertEquals(source.replace("import org.junit.Test;\n", "import org.junit.Test;\n" //$NON-NLS-1$ //$NON-NLS-2$
				+ "import java.time.Duration;\n" //$NON-NLS-1$
				+ "import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;\n") //$NON-NLS-1$
			.replace("@Test(timeout = 500) public void t() { work(); }", //$NON-NLS-1$
					"@Test public void t() {\n		assertTimeoutPreemptively(Duration.ofMillis(500), () -> { work(); });\n	}"), //$NON-NLS-1$
				result);
		List<RuleResult2> markers = resolver.getMarkerEvents();
		assertEquals(1, markers.size());
		assertMarker(markers.get(0), "ReplaceJUnitTimeoutAnnotationPropertyResolver", source, //$NON-NLS-1$
				"@Test(timeout = 500)", 4); //$NON-NLS-1$
	}

	@Test
	void assertTrueOnComparisonBecomesDedicatedAssertion() throws Exception {
		String source = "package e5;\n" //$NON-NLS-1$
				+ "import static org.junit.Assert.assertFalse;\n" //$NON-NLS-1$
				+ "import static org.junit.Assert.assertTrue;\n" //$NON-NLS-1$
				+ "public class A {\n" //$NON-NLS-1$
				+ "	void t(String a, Object x) {\n" //$NON-NLS-1$
				+ "		assertTrue(a.equals(\"x\"));\n" //$NON-NLS-1$
				+ "		assertFalse(\"m\", x == null);\n" //$NON-NLS-1$
				+ "	}\n" //$NON-NLS-1$
				+ "}\n"; //$NON-NLS-1$
		UseDedicatedAssertionsResolver resolver = new UseDedicatedAssertionsResolver(node -> true);
		String result = run(resolver, source);
		// equals becomes assertEquals with the argument of equals moved first, so
		// assertEquals("x", a). x == null under assertFalse becomes assertNotNull, and the JUnit 4
		// message "m" stays as the first argument. The two new static imports follow the existing
		// assertTrue import.
		assertEquals(source.replace("import static org.junit.Assert.assertTrue;\n", //$NON-NLS-1$
				"import static org.junit.Assert.assertTrue;\n" //$NON-NLS-1$
						+ "import static org.junit.Assert.assertEquals;\n" //$NON-NLS-1$
						+ "import static org.junit.Assert.assertNotNull;\n") //$NON-NLS-1$
			.replace("assertTrue(a.equals(\"x\"))", "assertEquals(\"x\", a)") //$NON-NLS-1$ //$NON-NLS-2$
			.replace("assertFalse(\"m\", x == null)", "assertNotNull(\"m\", x)"), //$NON-NLS-1$ //$NON-NLS-2$
				result);
		List<RuleResult2> markers = resolver.getMarkerEvents();
		assertEquals(2, markers.size());
		assertMarker(markers.get(0), "UseDedicatedAssertionsResolver", source, "assertTrue(a.equals(\"x\"))", 6); //$NON-NLS-1$ //$NON-NLS-2$
		assertMarker(markers.get(1), "UseDedicatedAssertionsResolver", source, "assertFalse(\"m\", x == null)", 7); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	void jupiterAssertionsKeepTheirQualifierAndMessageOrder() throws Exception {
		String source = "package e6;\n" //$NON-NLS-1$
				+ "import org.junit.jupiter.api.Assertions;\n" //$NON-NLS-1$
				+ "public class A {\n" //$NON-NLS-1$
				+ "	enum E { X }\n" //$NON-NLS-1$
				+ "	void t(E e, Object a, Object b, double d, boolean flag) {\n" //$NON-NLS-1$
				+ "		Assertions.assertTrue(e == E.X, \"m\");\n" //$NON-NLS-1$
				+ "		Assertions.assertTrue(!a.equals(b));\n" //$NON-NLS-1$
				+ "		Assertions.assertTrue(d == 1.0);\n" //$NON-NLS-1$
				+ "		Assertions.assertTrue(flag);\n" //$NON-NLS-1$
				+ "	}\n" //$NON-NLS-1$
				+ "}\n"; //$NON-NLS-1$
		UseDedicatedAssertionsResolver resolver = new UseDedicatedAssertionsResolver(node -> true);
		String result = run(resolver, source);
		// With the Jupiter Assertions class the qualifier is kept and the message stays last. The
		// enum comparison becomes assertSame with the constant first, and the negated equals
		// becomes assertNotEquals. The comparison of doubles and the plain boolean are expected to
		// stay unchanged, so no import is needed and only two markers are expected.
		assertEquals(source.replace("Assertions.assertTrue(e == E.X, \"m\")", "Assertions.assertSame(E.X, e, \"m\")") //$NON-NLS-1$ //$NON-NLS-2$
			.replace("Assertions.assertTrue(!a.equals(b))", "Assertions.assertNotEquals(a, b)"), //$NON-NLS-1$ //$NON-NLS-2$
				result);
		assertEquals(2, resolver.getMarkerEvents()
			.size());
	}

	@Test
	void junitAssertThatBecomesHamcrestAssertThat() throws Exception {
		String source = "package e7;\n" //$NON-NLS-1$
				+ "import static org.hamcrest.CoreMatchers.is;\n" //$NON-NLS-1$
				+ "import static org.junit.Assert.assertThat;\n" //$NON-NLS-1$
				+ "import org.junit.Assert;\n" //$NON-NLS-1$
				+ "public class A {\n" //$NON-NLS-1$
				+ "	void t(int x) {\n" //$NON-NLS-1$
				+ "		Assert.assertThat(x, is(1));\n" //$NON-NLS-1$
				+ "		assertThat(x, is(1));\n" //$NON-NLS-1$
				+ "	}\n" //$NON-NLS-1$
				+ "}\n"; //$NON-NLS-1$
		ReplaceJUnitAssertThatWithHamcrestResolver resolver = new ReplaceJUnitAssertThatWithHamcrestResolver(node -> true);
		String result = run(resolver, source);
		// The single static import is swapped in place for the Hamcrest one, which also covers the
		// unqualified call. The Assert-qualified call is requalified with MatcherAssert, whose
		// import is added after org.junit.Assert, and that import is kept.
		assertEquals(source.replace("import static org.junit.Assert.assertThat;\n", //$NON-NLS-1$
				"import static org.hamcrest.MatcherAssert.assertThat;\n") //$NON-NLS-1$
			.replace("import org.junit.Assert;\n", "import org.junit.Assert;\nimport org.hamcrest.MatcherAssert;\n") //$NON-NLS-1$ //$NON-NLS-2$
			.replace("Assert.assertThat(x, is(1));", "MatcherAssert.assertThat(x, is(1));"), //$NON-NLS-1$ //$NON-NLS-2$
				result);
		List<RuleResult2> markers = resolver.getMarkerEvents();
		assertEquals(2, markers.size());
		assertMarker(markers.get(0), "ReplaceJUnitAssertThatWithHamcrestResolver", source, //$NON-NLS-1$
				"import static org.junit.Assert.assertThat;", 3); //$NON-NLS-1$
		assertMarker(markers.get(1), "ReplaceJUnitAssertThatWithHamcrestResolver", source, //$NON-NLS-1$
				"Assert.assertThat(x, is(1))", 7); //$NON-NLS-1$
	}

	@Test
	void onDemandImportedAssertThatGetsHamcrestImport() throws Exception {
		String source = "package e8;\n" //$NON-NLS-1$
				+ "import static org.hamcrest.CoreMatchers.is;\n" //$NON-NLS-1$
				+ "import static org.junit.Assert.*;\n" //$NON-NLS-1$
				+ "public class A {\n" //$NON-NLS-1$
				+ "	void t(int x) { assertThat(x, is(1)); }\n" //$NON-NLS-1$
				+ "}\n"; //$NON-NLS-1$
		ReplaceJUnitAssertThatWithHamcrestResolver resolver = new ReplaceJUnitAssertThatWithHamcrestResolver(node -> true);
		String result = run(resolver, source);
		// The on-demand import is kept and a single static import of Hamcrest's assertThat is
		// added. Under Java's rules a single static import shadows the on-demand one for that
		// name, so the call itself needs no edit.
		assertEquals(source.replace("import static org.junit.Assert.*;\n", //$NON-NLS-1$
				"import static org.junit.Assert.*;\nimport static org.hamcrest.MatcherAssert.assertThat;\n"), //$NON-NLS-1$
				result);
		assertEquals(1, resolver.getMarkerEvents()
			.size());
	}

	@Test
	void testCaseSubclassHoldsATestMethod() throws Exception {
		assertTrue(findsTestMethod("package e9;\n" //$NON-NLS-1$
				+ "import junit.framework.TestCase;\n" //$NON-NLS-1$
				+ "class FooTest extends TestCase { public void testA() {} }\n")); //$NON-NLS-1$
		// A testA method is not enough on its own: a class that extends ArrayList rather than
		// TestCase must not count.
		assertFalse(findsTestMethod("package e9;\n" //$NON-NLS-1$
				+ "public class ListTest extends java.util.ArrayList<String> { public void testA() {} }\n")); //$NON-NLS-1$
	}

	private static boolean findsTestMethod(String source) throws Exception {
		// A fresh visitor per call, so the found flag of one source cannot carry into the next.
		TestClassMethodVisitor visitor = new TestClassMethodVisitor();
		TestWorkspace.parse(source)
			.accept(visitor);
		return visitor.isFoundTestMethod();
	}
}
