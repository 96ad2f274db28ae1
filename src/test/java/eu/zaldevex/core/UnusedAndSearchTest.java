/*
 * Builds small Java 17 projects from inline sources and checks the unused-code searchers, the
 * rules and removers built on their findings, field renaming, main-method call search and four
 * resolvers. Each test makes its own project through units and parses units through TestWorkspace.
 * It then compares either the finding lists or the text TestWorkspace.rewrite produces from a
 * rewrite against the source with the expected edits made by string replace. The field and method
 * searchers scan only the first unit yet report references in the others, so the order of units
 * matters. Resolvers run as AST visitors and are read through getMarkerEvents after the visit.
 */
package eu.zaldevex.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.search.SearchMatch;
import org.eclipse.ltk.core.refactoring.DocumentChange;
import org.junit.jupiter.api.Test;

import eu.zaldevex.TestWorkspace;
import eu.zaldevex.rules.api.RuleResult2;

/**
 * Searches for unused code over projects of several units, field renaming,
 * main-method search, and the resolvers whose fix inlines, adds final or drops a parameter.
 */
class UnusedAndSearchTest {

	/**
	 * x is only written, y is public and written only from B, z is read by g, and w is only
	 * written but from a call to B.compute(); the expected findings are x and y, so w and z stay.
	 */
	private static final String FIELDS_A = "package fld;\n" //$NON-NLS-1$
			+ "public class A {\n" //$NON-NLS-1$
			+ "	private int x;\n" //$NON-NLS-1$
			+ "	public int y;\n" //$NON-NLS-1$
			+ "	private int z;\n" //$NON-NLS-1$
			+ "	private int w;\n" //$NON-NLS-1$
			+ "	void f() {\n" //$NON-NLS-1$
			+ "		x = 2;\n" //$NON-NLS-1$
			+ "		w = B.compute();\n" //$NON-NLS-1$
			+ "		g();\n" //$NON-NLS-1$
			+ "	}\n" //$NON-NLS-1$
			+ "	int g() {\n" //$NON-NLS-1$
			+ "		return z;\n" //$NON-NLS-1$
			+ "	}\n" //$NON-NLS-1$
			+ "}\n"; //$NON-NLS-1$

	/**
	 * Second unit of the field projects: its h holds the only write to A.y, which makes y a
	 * finding with a reference outside A.
	 */
	private static final String FIELDS_B = "package fld;\n" //$NON-NLS-1$
			+ "class B {\n" //$NON-NLS-1$
			+ "	static int compute() {\n" //$NON-NLS-1$
			+ "		return 1;\n" //$NON-NLS-1$
			+ "	}\n" //$NON-NLS-1$
			+ "	void h(A a) {\n" //$NON-NLS-1$
			+ "		a.y = 3;\n" //$NON-NLS-1$
			+ "	}\n" //$NON-NLS-1$
			+ "}\n"; //$NON-NLS-1$

	private static final String METHODS_A = "package mth;\n" //$NON-NLS-1$
			+ "public class A {\n" //$NON-NLS-1$
			+ "	private void m() {\n" //$NON-NLS-1$
			+ "	}\n" //$NON-NLS-1$
			+ "	public void used() {\n" //$NON-NLS-1$
			+ "	}\n" //$NON-NLS-1$
			+ "	public void onlyTested() {\n" //$NON-NLS-1$
			+ "	}\n" //$NON-NLS-1$
			+ "}\n"; //$NON-NLS-1$

	private static final String METHODS_B = "package mth;\n" //$NON-NLS-1$
			+ "class B {\n" //$NON-NLS-1$
			+ "	void b(A a) {\n" //$NON-NLS-1$
			+ "		a.used();\n" //$NON-NLS-1$
			+ "	}\n" //$NON-NLS-1$
			+ "}\n"; //$NON-NLS-1$

	private static final String METHODS_TEST = "package mth;\n" //$NON-NLS-1$
			+ "import org.junit.jupiter.api.Test;\n" //$NON-NLS-1$
			+ "class ATest {\n" //$NON-NLS-1$
			+ "	@Test\n" //$NON-NLS-1$
			+ "	void t() {\n" //$NON-NLS-1$
			+ "		new A().onlyTested();\n" //$NON-NLS-1$
			+ "	}\n" //$NON-NLS-1$
			+ "	void other() {\n" //$NON-NLS-1$
			+ "	}\n" //$NON-NLS-1$
			+ "}\n"; //$NON-NLS-1$

	/** Creates a fresh Java 17 project holding the given units. */
	private static List<ICompilationUnit> units(String projectName, String... sources) throws Exception {
		// Every test passes its own project name, so no two tests share a project.
		IJavaProject project = TestWorkspace.createProject(projectName, JavaCore.VERSION_17);
		List<ICompilationUnit> units = new ArrayList<>();
		for (String source : sources) {
			// Units keep the order of sources, which the tests rely on when they pick units by
			// index.
			units.add(TestWorkspace.createUnit(project, source));
		}
		return units;
	}

	/**
	 * Only the given keys are present, each mapped to true; an option not named is absent rather
	 * than false.
	 */
	private static Map<String, Boolean> options(String... enabled) {
		Map<String, Boolean> options = new HashMap<>();
		Arrays.stream(enabled)
			.forEach(key -> options.put(key, true));
		return options;
	}

	/**
	 * Searches only the first unit, with both private and public fields enabled; references in the
	 * other units of the project are still reported, as the tests on y show.
	 */
	private static List<UnusedFieldWrapper> findUnusedFields(List<ICompilationUnit> units) {
		return new UnusedFieldSearcher("Workspace").findUnusedFields(units.subList(0, 1), //$NON-NLS-1$
				options("private-fields", "public-fields"), SubMonitor.convert(null)); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Same restriction to the first unit as findUnusedFields; the caller picks which options are
	 * enabled.
	 */
	private static List<UnusedMethodWrapper> findUnusedMethods(List<ICompilationUnit> units, String... options) {
		return new UnusedMethodSearcher("Project").findUnusedMethods(units.subList(0, 1), options(options), //$NON-NLS-1$
				SubMonitor.convert(null));
	}

	@Test
	void unusedFieldsAreFoundInTheirFileAndBySearch() throws Exception {
		List<ICompilationUnit> units = units("fieldSearch", FIELDS_A, FIELDS_B); //$NON-NLS-1$
		List<UnusedFieldWrapper> unused = findUnusedFields(units);

		// Findings follow declaration order in A: x at index 0, y at index 1.
		assertEquals(Arrays.asList("x", "y"), unused.stream() //$NON-NLS-1$ //$NON-NLS-2$
			.map(UnusedFieldWrapper::getFieldName)
			.collect(Collectors.toList()));
		UnusedFieldWrapper x = unused.get(0);
		assertEquals(AccessModifier.PRIVATE, x.getAccessModifier());
		// The reference statement is compared through AST toString, which drops the spaces around
		// = and ends with a newline.
		assertEquals("x=2;\n", x.getReferenceStatements().get(0).toString()); //$NON-NLS-1$
		UnusedFieldWrapper y = unused.get(1);
		assertEquals(AccessModifier.PUBLIC, y.getAccessModifier());
		// y's only reference is the write a.y = 3 in B, the second unit.
		assertEquals(units.get(1), y.getReferences().get(0).getICompilationUnit());
		assertEquals("a.y=3;\n", y.getReferences().get(0).getReferenceStatements().get(0).toString()); //$NON-NLS-1$
		// Affected units cover A, where y is declared, and B, where it is written, in unit order.
		assertEquals(units, y.getAffectedUnits());
	}

	@Test
	void removeUnusedFieldsRuleRemovesFieldsAndTheirWrites() throws Exception {
		List<ICompilationUnit> units = units("fieldRemoval", FIELDS_A, FIELDS_B); //$NON-NLS-1$
		List<UnusedFieldWrapper> unused = findUnusedFields(units);
		RemoveUnusedFieldsRule rule = new RemoveUnusedFieldsRule(unused);

		CompilationUnit a = TestWorkspace.parse(units.get(0));
		CompilationUnit b = TestWorkspace.parse(units.get(1));
		// The rewrite drops both field declarations with their whole lines, plus the write to x
		// inside f; z and w stay.
		assertEquals(FIELDS_A.replace("	private int x;\n	public int y;\n", "") //$NON-NLS-1$ //$NON-NLS-2$
			.replace("		x = 2;\n", ""), TestWorkspace.rewrite(a, rule.apply(a))); //$NON-NLS-1$ //$NON-NLS-2$
		// The only statement of B.h goes; h itself and compute stay.
		assertEquals(FIELDS_B.replace("		a.y = 3;\n", ""), TestWorkspace.rewrite(b, rule.apply(b))); //$NON-NLS-1$ //$NON-NLS-2$

		// computeChanges reads the edit groups that the two rewrites above filled.
		Map<UnusedElement, Map<ICompilationUnit, DocumentChange>> changes = rule.computeChanges();
		// x is declared and written only in A, so its change map has A alone.
		assertEquals(Collections.singleton(units.get(0)), changes.get(unused.get(0)).keySet());
		// The per-field preview removes only the text of x's declaration and write, leaving their
		// indentation and line breaks in place, unlike the whole lines the rewrite drops.
		assertEquals(FIELDS_A.replace("private int x;", "").replace("x = 2;", ""), changes.get(unused.get(0)) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			.get(units.get(0))
			.getPreviewContent(null));
		// y's changes span A, for its declaration, and B, for a.y = 3.
		assertEquals(new HashSet<>(units), changes.get(unused.get(1)).keySet());

		// A write that is the whole body of an if keeps its field; a fragment goes with one separator.
		String source = "package fld;\nclass C {\n	private int spare, count;\n	private int flag;\n" //$NON-NLS-1$
				+ "	int f(boolean on) {\n		if (on) flag = 1;\n		return count;\n	}\n}\n"; //$NON-NLS-1$
		// C goes into the same project as A and B, then is searched on its own.
		ICompilationUnit c = TestWorkspace.createUnit(units.get(0).getJavaProject(), source);
		unused = findUnusedFields(Collections.singletonList(c));
		rule = new RemoveUnusedFieldsRule(unused);
		CompilationUnit cRoot = TestWorkspace.parse(c);
		// spare is never used, so its fragment goes along with the following comma and space;
		// flag's write is the whole if body and count is read, so both stay.
		assertEquals(source.replace("spare, ", ""), TestWorkspace.rewrite(cRoot, rule.apply(cRoot))); //$NON-NLS-1$ //$NON-NLS-2$
		// The change computed for the first finding in C must yield the same text as the rewrite
		// above.
		assertEquals(source.replace("spare, ", ""), rule.computeChanges() //$NON-NLS-1$ //$NON-NLS-2$
			.get(unused.get(0))
			.get(c)
			.getPreviewContent(null));
	}

	@Test
	void unusedMethodsAreFoundWithTheTestsUsingThem() throws Exception {
		List<ICompilationUnit> units = units("methodSearch", METHODS_A, METHODS_B, METHODS_TEST); //$NON-NLS-1$
		// remove-test-code lets a call made only from a test count as no use.
		List<UnusedMethodWrapper> unused = findUnusedMethods(units, "private-methods", "public-methods", //$NON-NLS-1$ //$NON-NLS-2$
				"remove-test-code"); //$NON-NLS-1$

		// m is unused outright; onlyTested is used only by ATest.t; used is called from B, so it
		// is not reported.
		assertEquals(Arrays.asList("m", "onlyTested"), unused.stream() //$NON-NLS-1$ //$NON-NLS-2$
			.map(UnusedMethodWrapper::getFieldName)
			.collect(Collectors.toList()));
		assertEquals(AccessModifier.PRIVATE, unused.get(0).getAccessModifier());
		assertTrue(unused.get(0).getTestReferences().isEmpty());
		// onlyTested's one test reference is the test unit, the third source.
		ReferencingUnit test = unused.get(1).getTestReferences().get(0);
		assertEquals(units.get(2), test.getJavaUnit());
		// Only t, the method that calls onlyTested, is listed; other does not call it.
		assertEquals(Collections.singleton("t"), test.getMethods().stream() //$NON-NLS-1$
			.map(method -> method.getName().getIdentifier())
			.collect(Collectors.toSet()));
		// Without remove-test-code a test method's call keeps the method.
		assertEquals(Collections.singletonList("m"), findUnusedMethods(units, "private-methods", "public-methods") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			.stream()
			.map(UnusedMethodWrapper::getFieldName)
			.collect(Collectors.toList()));
	}

	@Test
	void unusedMethodRemoverRemovesMethodsAndTheirTests() throws Exception {
		List<ICompilationUnit> units = units("methodRemoval", METHODS_A, METHODS_B, METHODS_TEST); //$NON-NLS-1$
		List<UnusedMethodWrapper> unused = findUnusedMethods(units, "private-methods", "public-methods", //$NON-NLS-1$ //$NON-NLS-2$
				"remove-test-code"); //$NON-NLS-1$

		CompilationUnit a = TestWorkspace.parse(units.get(0));
		// The remover drops both found methods, m and onlyTested, from A.
		UnusedMethodRemover remover = new UnusedMethodRemover(unused);
		a.accept(remover);
		assertEquals("package mth;\npublic class A {\n	public void used() {\n	}\n}\n", //$NON-NLS-1$
				TestWorkspace.rewrite(a, remover.getASTRewrite()));
		CompilationUnit test = TestWorkspace.parse(units.get(2));
		// A fresh remover is built for the test AST, so its rewrite is read for that tree alone.
		remover = new UnusedMethodRemover(unused);
		test.accept(remover);
		// The whole @Test method t, annotation included, goes because it exists only to call
		// onlyTested; other stays.
		assertEquals(METHODS_TEST.replace("	@Test\n	void t() {\n		new A().onlyTested();\n	}\n", ""), //$NON-NLS-1$ //$NON-NLS-2$
				TestWorkspace.rewrite(test, remover.getASTRewrite()));
	}

	@Test
	void unusedTypesArePrivateOrReferencedOnlyByTests() throws Exception {
		List<ICompilationUnit> units = units("typeSearch", //$NON-NLS-1$
				"package typ;\npublic class A {\n	private static class B {\n	}\n}\n", //$NON-NLS-1$
				"package typ;\npublic class C {\n}\n", //$NON-NLS-1$
				"package typ;\npublic class E {\n}\n", //$NON-NLS-1$
				"package typ;\nclass D {\n	C c;\n}\n", //$NON-NLS-1$
				"package typ;\nimport org.junit.jupiter.api.Test;\nclass ETest {\n	@Test\n	void t() {\n		new E();\n	}\n}\n", //$NON-NLS-1$
				// A unit that imports reflection is skipped as a whole.
				"package typ;\nimport java.lang.reflect.Method;\nclass F {\n	private static class G {\n	}\n}\n"); //$NON-NLS-1$
		// All units are scanned here, unlike the field and method searches that see only the first
		// unit.
		List<TypeFinding> findings = new UnusedTypeFinder("Project").findUnusedTypes(units, //$NON-NLS-1$
				options("private-classes", "public-classes", "remove-test-code"), SubMonitor.convert(null), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				Collections.emptyList());

		// B is a private nested type nobody uses; E is public and used only in ETest. C is used by
		// D, and the expected list holds neither D, ETest, nor G from the unit that imports
		// reflection.
		assertEquals(Arrays.asList("B", "E"), findings.stream() //$NON-NLS-1$ //$NON-NLS-2$
			.map(finding -> finding.getNode().getName().getIdentifier())
			.collect(Collectors.toList()));
		assertTrue(findings.get(0).getReferences().isEmpty());
		// E's reference comes from ETest, the fifth unit, and names only E.
		assertEquals(units.get(4), findings.get(1).getReferences().get(0).getUnit());
		assertEquals(Collections.singleton("E"), findings.get(1).getReferences().get(0).getReferencedNames()); //$NON-NLS-1$
	}

	@Test
	void removeUnusedLocalVariablesRuleKeepsInitializersWithSideEffects() throws Exception {
		// a is assigned twice but never read, so its declaration and reassignment go. b's
		// initializer calls Other.compute(), and the expected text keeps b, as well as flag and
		// last, whose writes form the whole body of an if and of a for.
		String source = "package loc;\n" //$NON-NLS-1$
				+ "class L {\n" //$NON-NLS-1$
				+ "	void f() {\n" //$NON-NLS-1$
				+ "		int a = 1;\n" //$NON-NLS-1$
				+ "		a = 2;\n" //$NON-NLS-1$
				+ "		int b = Other.compute();\n" //$NON-NLS-1$
				+ "		Other.compute();\n" //$NON-NLS-1$
				+ "	}\n" //$NON-NLS-1$
				+ "	void g(boolean on, int[] values) {\n" //$NON-NLS-1$
				+ "		int flag = 0;\n" //$NON-NLS-1$
				+ "		if (on) flag = 1;\n" //$NON-NLS-1$
				+ "		System.out.println(on);\n" //$NON-NLS-1$
				+ "		int last = 0;\n" //$NON-NLS-1$
				+ "		for (int v : values) last = v;\n" //$NON-NLS-1$
				+ "	}\n" //$NON-NLS-1$
				+ "}\n"; //$NON-NLS-1$
		// Other lives in its own unit so that compute() resolves as a call with bindings.
		List<ICompilationUnit> units = units("locals", source, //$NON-NLS-1$
				"package loc;\nclass Other {\n	static int compute() {\n		return 1;\n	}\n}\n"); //$NON-NLS-1$
		CompilationUnit astRoot = TestWorkspace.parse(units.get(0));
		assertEquals(source.replace("		int a = 1;\n		a = 2;\n", ""), //$NON-NLS-1$ //$NON-NLS-2$
				TestWorkspace.rewrite(astRoot, new RemoveUnusedLocalVariablesRule().apply(astRoot)));
	}

	@Test
	void fieldRenamingCollectsLowerCamelCaseNamesWithTheirReferences() throws Exception {
		List<ICompilationUnit> units = units("fieldRename", //$NON-NLS-1$
				"package ren;\npublic class R {\n	public int MAX_count;\n	int Class;\n}\n", //$NON-NLS-1$
				"package ren;\nclass S {\n	int f(R r) {\n		return r.MAX_count;\n	}\n}\n"); //$NON-NLS-1$
		FieldRenameRefactoring refactoring = new FieldRenameRefactoring(units.get(0).getJavaProject(),
				FieldRenameRefactoring.PROJECT_SCOPE_OPTION);

		// Only R, the first unit, is scanned for fields; references in S are still collected.
		assertEquals(IStatus.OK, refactoring.renameInUnits(units.subList(0, 1), options(RenameFieldOptions.ADD_TODO_OPTION),
				SubMonitor.convert(null)));
		FieldRenameCandidate rename = refactoring.getRenames().get(0);
		// MAX_count is the only rename: Class, whose lower-case form class is a Java keyword, is
		// not among the renames.
		assertEquals(1, refactoring.getRenames().size());
		assertEquals("maxCount", rename.getNewName()); //$NON-NLS-1$
		assertEquals(units.get(1), rename.getReferences().get(0).getUnit());
		// The reference offset points at MAX_count in S's source, that is, inside the expression
		// r.MAX_count.
		assertEquals(units.get(1).getSource().indexOf("MAX_count"), rename.getReferences().get(0).getOffset()); //$NON-NLS-1$
		// Both units count as modified: R for the declaration, S for the reference.
		assertEquals(new HashSet<>(units), refactoring.getModifiedUnits());
		assertEquals("Class", refactoring.getTodoRenames().get(0).getNewName()); //$NON-NLS-1$
	}

	@Test
	void mainMethodCallsAreFoundAcrossTheWorkspace() throws Exception {
		List<ICompilationUnit> units = units("mainSearch", //$NON-NLS-1$
				"package mmain;\npublic class App {\n	public static void main(String[] args) {\n	}\n}\n", //$NON-NLS-1$
				"package mmain;\nclass Caller {\n	void c() {\n		App.main(new String[0]);\n	}\n}\n"); //$NON-NLS-1$
		CompilationUnit app = TestWorkspace.parse(units.get(0));
		// The search takes the binding of App, the first type of the parsed unit.
		List<SearchMatch> calls = MainMethodSearch
			.findMainMethodCalls(((TypeDeclaration) app.types().get(0)).resolveBinding());

		// Only the call in Caller matches; App's own declaration of main is not a call.
		assertEquals(1, calls.size());
		// The match offset is the start of main( in Caller's source, after App.
		assertEquals(units.get(1).getSource().indexOf("main("), calls.get(0).getOffset()); //$NON-NLS-1$
	}

	@Test
	void removeUnusedParameterResolverMarksParametersOfPrivateMethods() throws Exception {
		String source = "package par;\n" //$NON-NLS-1$
				+ "class P {\n" //$NON-NLS-1$
				+ "	private int f(int a, int b) {\n" //$NON-NLS-1$
				+ "		return b;\n" //$NON-NLS-1$
				+ "	}\n" //$NON-NLS-1$
				+ "	private int g(int a, int b) {\n" //$NON-NLS-1$
				+ "		return b;\n" //$NON-NLS-1$
				+ "	}\n" //$NON-NLS-1$
				+ "	private int g(int b) {\n" //$NON-NLS-1$
				+ "		return b;\n" //$NON-NLS-1$
				+ "	}\n" //$NON-NLS-1$
				+ "	public int h(int a) {\n" //$NON-NLS-1$
				+ "		return f(1, 2) + g(1, 2) + g(3);\n" //$NON-NLS-1$
				+ "	}\n" //$NON-NLS-1$
				+ "}\n"; //$NON-NLS-1$
		List<ICompilationUnit> units = units("parameters", source, "package par;\nclass Q {\n}\n"); //$NON-NLS-1$ //$NON-NLS-2$
		// The predicate returns true for every node.
		RemoveUnusedParameterResolver resolver = new RemoveUnusedParameterResolver(node -> true);
		TestWorkspace.parse(units.get(0)).accept(resolver);

		List<RuleResult2> markers = resolver.getMarkerEvents();
		// Only f(int a, int b) is marked. g(int a, int b) also ignores a, but dropping it would
		// leave g(int b), the signature the other overload already has, and h is public.
		assertEquals(1, markers.size());
		assertEquals(source.indexOf("int a"), markers.get(0).getOffset()); //$NON-NLS-1$
		assertEquals("int a".length(), markers.get(0).getLength()); //$NON-NLS-1$
		// The preview shows f's declaration without a and with an empty body.
		assertEquals("private int f(int b){\n}\n", markers.get(0).getCodePreview()); //$NON-NLS-1$
	}

	@Test
	void removeUnnecessaryThrownExceptionsResolverMarksCoveredTypes() throws Exception {
		String source = "package thr;\n" //$NON-NLS-1$
				+ "import java.io.IOException;\n" //$NON-NLS-1$
				+ "class T {\n" //$NON-NLS-1$
				+ "	void f() throws IOException, Exception {\n" //$NON-NLS-1$
				+ "	}\n" //$NON-NLS-1$
				+ "	void g() throws IOException, InterruptedException {\n" //$NON-NLS-1$
				+ "	}\n" //$NON-NLS-1$
				+ "}\n"; //$NON-NLS-1$
		List<ICompilationUnit> units = units("throwsClause", source, "package thr;\nclass U {\n}\n"); //$NON-NLS-1$ //$NON-NLS-2$
		// The predicate returns true for every node.
		RemoveUnnecessaryThrownExceptionsResolver resolver = new RemoveUnnecessaryThrownExceptionsResolver(node -> true);
		TestWorkspace.parse(units.get(0)).accept(resolver);

		List<RuleResult2> markers = resolver.getMarkerEvents();
		// IOException in f is a subclass of Exception, which the same throws clause already lists;
		// in g, IOException and InterruptedException are unrelated, so nothing there is marked.
		assertEquals(1, markers.size());
		// indexOf finds IOException, with its comma in f's clause first, since the import ends in
		// a semicolon; the marker covers the type name alone.
		assertEquals(source.indexOf("IOException,"), markers.get(0).getOffset()); //$NON-NLS-1$
		assertEquals("IOException".length(), markers.get(0).getLength()); //$NON-NLS-1$
	}

	@Test
	void inlineLocalVariablesResolverMarksReturnsAndThrows() throws Exception {
		String source = "package inl;\n" //$NON-NLS-1$
				+ "class I {\n" //$NON-NLS-1$
				+ "	int sum(int a, int b) {\n" //$NON-NLS-1$
				+ "		int x = a + b;\n" //$NON-NLS-1$
				+ "		return x;\n" //$NON-NLS-1$
				+ "	}\n" //$NON-NLS-1$
				+ "	int[] array() {\n" //$NON-NLS-1$
				+ "		int[] v = {1};\n" //$NON-NLS-1$
				+ "		return v;\n" //$NON-NLS-1$
				+ "	}\n" //$NON-NLS-1$
				+ "	void fail() {\n" //$NON-NLS-1$
				+ "		RuntimeException e = new Error2();\n" //$NON-NLS-1$
				+ "		throw e;\n" //$NON-NLS-1$
				+ "	}\n" //$NON-NLS-1$
				+ "}\n"; //$NON-NLS-1$
		List<ICompilationUnit> units = units("inlining", source, //$NON-NLS-1$
				"package inl;\nclass Error2 extends RuntimeException {\n}\n"); //$NON-NLS-1$
		CompilationUnit astRoot = TestWorkspace.parse(units.get(0));
		// The predicate returns true for every node.
		InlineLocalVariablesResolver resolver = new InlineLocalVariablesResolver(node -> true);
		astRoot.accept(resolver);

		// One marker per method, each placed on the return or throw that uses the variable rather
		// than on its declaration.
		assertEquals(Arrays.asList(source.indexOf("return x;"), source.indexOf("return v;"), source.indexOf("throw e;")), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				resolver.getMarkerEvents().stream()
					.map(RuleResult2::getOffset)
					.collect(Collectors.toList()));
		// The marker spans the whole statement, nine characters for return x;.
		assertEquals("return x;".length(), resolver.getMarkerEvents().get(0).getLength()); //$NON-NLS-1$
		// The array initializer {1} becomes new int[] {1}, because a bare initializer is legal
		// only in a declaration.
		assertEquals(source.replace("		int x = a + b;\n		return x;", "		return a + b;") //$NON-NLS-1$ //$NON-NLS-2$
			.replace("		int[] v = {1};\n		return v;", "		return new int[] {1};") //$NON-NLS-1$ //$NON-NLS-2$
			.replace("		RuntimeException e = new Error2();\n		throw e;", "		throw new Error2();"), //$NON-NLS-1$ //$NON-NLS-2$
				TestWorkspace.rewrite(astRoot, resolver.getASTRewrite()));
	}

	@Test
	void makeFieldsAndVariablesFinalResolverMarksWhatBecomesFinal() throws Exception {
		String source = "package fin;\n" //$NON-NLS-1$
				+ "class F {\n" //$NON-NLS-1$
				+ "	class Inner {\n" //$NON-NLS-1$
				+ "	}\n" //$NON-NLS-1$
				+ "	private int x = 1;\n" //$NON-NLS-1$
				+ "	private int minus = -x;\n" //$NON-NLS-1$
				+ "	private int changed = 1, kept = 1;\n" //$NON-NLS-1$
				+ "	int g() {\n" //$NON-NLS-1$
				+ "		changed++;\n" //$NON-NLS-1$
				+ "		int y = 2;\n" //$NON-NLS-1$
				+ "		return x + y + changed;\n" //$NON-NLS-1$
				+ "	}\n" //$NON-NLS-1$
				+ "}\n"; //$NON-NLS-1$
		List<ICompilationUnit> units = units("finals", source, "package fin;\nclass G {\n}\n"); //$NON-NLS-1$ //$NON-NLS-2$
		CompilationUnit astRoot = TestWorkspace.parse(units.get(0));
		// The predicate returns true for every node.
		MakeFieldsAndVariablesFinalResolver resolver = new MakeFieldsAndVariablesFinalResolver(node -> true);
		astRoot.accept(resolver);

		// x and minus are never reassigned, and y is a local written once. changed++ changes
		// changed, and a modifier on a field declaration covers all its fragments, so the line
		// with changed and kept is not marked though kept never changes.
		assertEquals(Arrays.asList(source.indexOf("private int x"), source.indexOf("private int minus"), source.indexOf("int y")), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				resolver.getMarkerEvents().stream()
					.map(RuleResult2::getOffset)
					.collect(Collectors.toList()));
		// final goes right after private on the fields and before the type on the local; Inner and
		// the changed declaration stay as they were.
		assertEquals(source.replace("private int x", "private final int x") //$NON-NLS-1$ //$NON-NLS-2$
			.replace("private int minus", "private final int minus") //$NON-NLS-1$ //$NON-NLS-2$
			.replace("int y", "final int y"), TestWorkspace.rewrite(astRoot, resolver.getASTRewrite())); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
