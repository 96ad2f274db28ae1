/*
 * Checks the file I/O, query-building and random-number rules and resolvers on real parsed units.
 * Each test puts a source string into the shared headless workspace project and parses it with
 * bindings. It then either compares a rule's rewritten text with an expected string made by
 * replace calls on the input, or runs a resolver as a visitor, checks its markers and applies the
 * resolver's own ASTRewrite. Each source declares its own class in package g1 because createUnit
 * names the file after the first type and replaces an existing unit of that name; derived sources
 * such as Jpa2 and Catch3 rename the class for the same reason.
 */
package eu.zaldevex.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.eclipse.jdt.core.dom.CompilationUnit;
import org.junit.jupiter.api.Test;

import eu.zaldevex.TestWorkspace;
import eu.zaldevex.i18n.Messages;
import eu.zaldevex.rules.api.AbstractASTRuleVisitor;
import eu.zaldevex.rules.api.Resolvable;
import eu.zaldevex.rules.api.RuleResult2;

/**
 * The I/O, query and randomness rules and resolvers on real units.
 */
class IoQueryRandomTest {

	/**
	 * A reader over a FileReader built from a string literal, which the rule turns into a Files
	 * call with an explicit charset.
	 */
	private static final String READER = "package g1;\nimport java.io.*;\nclass Reader1 {\n\tvoid f() throws IOException {\n\t\tBufferedReader r = new BufferedReader(new FileReader(\"a.txt\"));\n\t}\n}\n"; //$NON-NLS-1$
	private static final String WRITER = "package g1;\nimport java.io.*;\nclass Writer1 {\n\tvoid f(File f) throws IOException {\n\t\tBufferedWriter w = new BufferedWriter(new FileWriter(f));\n\t}\n}\n"; //$NON-NLS-1$
	/**
	 * A try-with-resources whose body is a single write and which has no catch clause, so the
	 * whole statement can become one call.
	 */
	private static final String WRITE_STRING = "package g1;\nimport java.io.*;\nimport java.nio.file.*;\nclass Write1 {\n\tvoid f(Path p, String s) throws IOException {\n\t\ttry (BufferedWriter w = Files.newBufferedWriter(p)) {\n\t\t\tw.write(s);\n\t\t}\n\t}\n}\n"; //$NON-NLS-1$
	/**
	 * The same try with a catch clause, which must survive the rewrite because it handles the
	 * IOException.
	 */
	private static final String WRITE_STRING_CATCH = "package g1;\nimport java.io.*;\nimport java.nio.file.*;\nclass Write2 {\n\tvoid f(Path p, String s) {\n\t\ttry (BufferedWriter w = Files.newBufferedWriter(p)) {\n\t\t\tw.write(s);\n\t\t} catch (IOException e) {\n\t\t}\n\t}\n}\n"; //$NON-NLS-1$
	/**
	 * The user value is concatenated between quotes, and those quotes are what the rule drops when
	 * it inserts a placeholder.
	 */
	private static final String QUERY = "package g1;\nimport java.sql.*;\nclass Query1 {\n\tvoid f(Connection c, String n) throws SQLException {\n\t\tStatement st = c.createStatement();\n\t\tResultSet rs = st.executeQuery(\"SELECT * FROM u WHERE n = '\" + n + \"'\");\n\t}\n}\n"; //$NON-NLS-1$
	private static final String LDAP = "package g1;\nimport javax.naming.*;\nimport javax.naming.directory.*;\nclass Ldap1 {\n\tvoid f(DirContext ctx, String uid, SearchControls sc) throws NamingException {\n\t\tctx.search(\"ou=u\", \"(uid=\" + uid + \")\", sc);\n\t}\n}\n"; //$NON-NLS-1$
	private static final String JPA = "package g1;\nimport jakarta.persistence.*;\nclass Jpa1 {\n\tvoid f(EntityManager em, String n) {\n\t\tQuery q = em.createQuery(\"SELECT u FROM User u WHERE u.name = '\" + n + \"'\");\n\t}\n}\n"; //$NON-NLS-1$
	/**
	 * The seeded field must stay a plain Random; only the unseeded local creation is a candidate.
	 */
	private static final String RANDOM = "package g1;\nimport java.util.Random;\nclass Random1 {\n\tRandom seeded = new Random(42L);\n\tvoid roll() {\n\t\tRandom r = new Random();\n\t\tuse(r.nextInt(6));\n\t}\n\tvoid use(int i) {\n\t}\n}\n"; //$NON-NLS-1$
	/**
	 * Two catch clauses with identical bodies that call log(Exception), so a single union clause
	 * would still compile.
	 */
	private static final String MULTI_CATCH = "package g1;\nimport java.io.*;\nimport java.sql.*;\nclass Catch1 {\n\tvoid f() {\n\t\ttry {\n\t\t\tg();\n\t\t} catch (IOException e) {\n\t\t\tlog(e);\n\t\t} catch (SQLException e) {\n\t\t\tlog(e);\n\t\t}\n\t}\n\tvoid g() throws IOException, SQLException {\n\t}\n\tvoid log(Exception e) {\n\t}\n}\n"; //$NON-NLS-1$
	private static final String CLOSE = "package g1;\nimport java.io.*;\nclass Close1 {\n\tvoid f() throws IOException {\n\t\ttry (InputStream in = open()) {\n\t\t\tin.read();\n\t\t\tin.close();\n\t\t}\n\t}\n\tInputStream open() {\n\t\treturn null;\n\t}\n}\n"; //$NON-NLS-1$
	/**
	 * Four forms of createTempFile: no directory, a directory made from a literal, a directory
	 * variable, and a conditional directory expression.
	 */
	private static final String TEMP = "package g1;\nimport java.io.*;\nclass Temp1 {\n\tvoid f(File d, boolean flag, File other) throws IOException {\n\t\tFile t = File.createTempFile(\"p\", \".tmp\");\n\t\tFile u = File.createTempFile(\"p\", \".tmp\", new File(\"d\"));\n\t\tFile v = File.createTempFile(\"p\", \".tmp\", d);\n\t\tFile w = File.createTempFile(\"a\", \".tmp\", flag ? d : other);\n\t}\n}\n"; //$NON-NLS-1$

	/**
	 * The new imports are inserted after java.io.* in the order Charset, Files, Paths, and the
	 * literal file name is wrapped in Paths.get.
	 */
	@Test
	void bufferedReaderRuleUsesFiles() throws Exception {
		assertEquals(READER.replace("import java.io.*;\n", //$NON-NLS-1$
				"import java.io.*;\nimport java.nio.charset.Charset;\nimport java.nio.file.Files;\nimport java.nio.file.Paths;\n") //$NON-NLS-1$
			.replace("new BufferedReader(new FileReader(\"a.txt\"))", //$NON-NLS-1$
					"Files.newBufferedReader(Paths.get(\"a.txt\"), Charset.defaultCharset())"), //$NON-NLS-1$
				TestWorkspace.apply(new UseFilesBufferedReaderRule(), READER));
	}

	@Test
	void bufferedReaderResolverMarksTheCreation() throws Exception {
		assertMarker(new UseFilesBufferedReaderResolver(node -> true), READER,
				"new BufferedReader(new FileReader(\"a.txt\"))", Messages.UseFilesBufferedReaderRule_name); //$NON-NLS-1$
	}

	@Test
	void bufferedWriterRuleUsesFiles() throws Exception {
		// Because the writer's argument is a File variable, it becomes f.toPath(), so Paths is not
		// imported here, unlike the reader case.
		assertEquals(WRITER.replace("import java.io.*;\n", //$NON-NLS-1$
				"import java.io.*;\nimport java.nio.charset.Charset;\nimport java.nio.file.Files;\n") //$NON-NLS-1$
			.replace("new BufferedWriter(new FileWriter(f))", "Files.newBufferedWriter(f.toPath(), Charset.defaultCharset())"), //$NON-NLS-1$ //$NON-NLS-2$
				TestWorkspace.apply(new UseFilesBufferedWriterRule(), WRITER));
	}

	@Test
	void bufferedWriterResolverMarksTheCreation() throws Exception {
		assertMarker(new UseFilesBufferedWriterResolver(node -> true), WRITER, "new BufferedWriter(new FileWriter(f))", //$NON-NLS-1$
				Messages.UseFilesBufferedWriterRule_name);
	}

	/**
	 * With no catch clause, the whole try-with-resources, including the resource declaration,
	 * collapses to a single statement.
	 */
	@Test
	void writeStringRuleReplacesTheTry() throws Exception {
		assertEquals(WRITE_STRING.replace("try (BufferedWriter w = Files.newBufferedWriter(p)) {\n\t\t\tw.write(s);\n\t\t}", //$NON-NLS-1$
				"Files.writeString(p, s);"), TestWorkspace.apply(new UseFilesWriteStringRule(), WRITE_STRING)); //$NON-NLS-1$
	}

	@Test
	void writeStringResolverKeepsATryWithCatchClauses() throws Exception {
		UseFilesWriteStringResolver resolver = new UseFilesWriteStringResolver(node -> true);
		// Here the marker covers only the try body block, not the whole try statement.
		CompilationUnit astRoot = assertMarker(resolver, WRITE_STRING_CATCH, "{\n\t\t\tw.write(s);\n\t\t}", //$NON-NLS-1$
				Messages.UseFilesWriteStringRule_name);
		// The expected result keeps try and its catch but drops the resource specification and
		// replaces the write with Files.writeString.
		assertEquals(WRITE_STRING_CATCH.replace("try (BufferedWriter w = Files.newBufferedWriter(p)) {\n\t\t\tw.write(s);", //$NON-NLS-1$
				"try {\n\t\t\tFiles.writeString(p, s);"), //$NON-NLS-1$
				TestWorkspace.rewrite(astRoot, resolver.getASTRewrite()));
	}

	/**
	 * The expected output changes the declared type to PreparedStatement, moves the SQL into
	 * prepareStatement with ? in place of the quoted value, binds the value with setString(1, n)
	 * right after, and calls executeQuery with no argument.
	 */
	@Test
	void queryRuleUsesAPreparedStatement() throws Exception {
		assertEquals(QUERY.replace("Statement st = c.createStatement();", //$NON-NLS-1$
				"PreparedStatement st = c.prepareStatement(\"SELECT * FROM u WHERE n = ?\");\n\t\tst.setString(1, n);") //$NON-NLS-1$
			.replace("st.executeQuery(\"SELECT * FROM u WHERE n = '\" + n + \"'\")", "st.executeQuery()"), //$NON-NLS-1$ //$NON-NLS-2$
				TestWorkspace.apply(new UseParameterizedQueryRule(), QUERY));
	}

	@Test
	void queryResolverMarksTheExecuteCall() throws Exception {
		// The marker spans the whole executeQuery call, and its name comes from the message key
		// used as given.
		assertMarker(new UseParameterizedQueryResolver(node -> true), QUERY,
				"st.executeQuery(\"SELECT * FROM u WHERE n = '\" + n + \"'\")", //$NON-NLS-1$
				Messages.ReplaceDynamicQueryByPreparedStatementRule_name);
	}

	/**
	 * The query is built across three statements on a local. In the expected text the first
	 * literal's trailing quote becomes ?, q += n disappears, the second append becomes " AND m =
	 * ?", and the values are bound 1 and 2 in the order they appear.
	 */
	@Test
	void queryRuleFollowsAQueryBuiltInALocal() throws Exception {
		String source = "package g1;\nimport java.sql.*;\nclass Query2 {\n\tvoid f(Connection c, String n, String m) throws SQLException {\n\t\tString q = \"SELECT * FROM u WHERE n = '\";\n\t\tq += n;\n\t\tq += \"' AND m = '\" + m + \"'\";\n\t\tStatement st = c.createStatement();\n\t\tst.execute(q);\n\t}\n}\n"; //$NON-NLS-1$
		assertEquals(source.replace("'\";\n\t\tq += n;\n\t\tq += \"' AND m = '\" + m + \"'\";\n\t\tStatement st = c.createStatement();\n\t\tst.execute(q);", //$NON-NLS-1$
				"?\";\n\t\tq += \" AND m = ?\";\n\t\tPreparedStatement st = c.prepareStatement(q);\n\t\tst.setString(1, n);\n\t\tst.setString(2, m);\n\t\tst.execute();"), //$NON-NLS-1$
				TestWorkspace.apply(new UseParameterizedQueryRule(), source));
	}

	/**
	 * Five statements stay untouched: an int value, a statement used again after execute, a value
	 * concatenated without quotes, a value declared between createStatement and execute, and a
	 * parameter reassigned between createStatement and executeQuery. The expected text is the
	 * unchanged source.
	 */
	@Test
	void queryRuleLeavesValuesItCannotBindAlone() throws Exception {
		String source = "package g1;\nimport java.sql.*;\nclass Query3 {\n\tvoid f(Connection c, int id, String n) throws SQLException {\n\t\tStatement st = c.createStatement();\n\t\tst.execute(\"DELETE FROM u WHERE id = '\" + id + \"'\");\n\t\tStatement used = c.createStatement();\n\t\tused.execute(\"DELETE FROM u WHERE n = '\" + n + \"'\");\n\t\tused.close();\n\t\tStatement unquoted = c.createStatement();\n\t\tunquoted.execute(\"DELETE FROM u WHERE n = \" + n);\n\t\tStatement early = c.createStatement();\n\t\tString late = n.trim();\n\t\tearly.execute(\"DELETE FROM u WHERE n = '\" + late + \"'\");\n\t}\n\tResultSet g(Connection c, String n) throws SQLException {\n\t\tStatement later = c.createStatement();\n\t\tn = n.trim();\n\t\treturn later.executeQuery(\"select * from t where n = '\" + n + \"'\");\n\t}\n}\n"; //$NON-NLS-1$
		assertEquals(source, TestWorkspace.apply(new UseParameterizedQueryRule(), source));
	}

	@Test
	void ldapRulePassesTheValuesAsFilterArguments() throws Exception {
		// The value is replaced by {0} inside the first literal, the trailing ")" literal stays a
		// separate concatenation operand, and an Object array holding uid is inserted before the
		// controls argument.
		assertEquals(LDAP.replace("\"(uid=\" + uid + \")\", sc", "\"(uid={0}\" + \")\", new Object[] { uid }, sc"), //$NON-NLS-1$ //$NON-NLS-2$
				TestWorkspace.apply(new UseParameterizedLDAPQueryRule(), LDAP));
	}

	@Test
	void ldapResolverMarksTheSearchCall() throws Exception {
		assertMarker(new UseParameterizedLDAPQueryResolver(node -> true), LDAP,
				"ctx.search(\"ou=u\", \"(uid=\" + uid + \")\", sc)", Messages.UseParameterizedLDAPQueryRule_name); //$NON-NLS-1$
	}

	/**
	 * The JPA resolver uses the numbered placeholder ?1 and adds q.setParameter(1, n) as a
	 * statement after the declaration.
	 */
	@Test
	void jpaQueryResolverSetsParameters() throws Exception {
		UseParameterizedJPAQueryResolver resolver = new UseParameterizedJPAQueryResolver(node -> true);
		CompilationUnit astRoot = assertMarker(resolver, JPA, "em.createQuery(\"SELECT u FROM User u WHERE u.name = '\" + n + \"'\")", //$NON-NLS-1$
				Messages.UseParameterizedJPAQueryRule_name);
		assertEquals(JPA.replace("'\" + n + \"'\");", "?1\");\n\t\tq.setParameter(1, n);"), //$NON-NLS-1$ //$NON-NLS-2$
				TestWorkspace.rewrite(astRoot, resolver.getASTRewrite()));
		UseParameterizedJPAQueryResolver intResolver = new UseParameterizedJPAQueryResolver(node -> true);
		// The same query over an int parameter must produce no marker at all, so nothing is
		// rewritten.
		TestWorkspace.parse(JPA.replace("Jpa1", "Jpa2").replace("String n", "int code") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			.replace("u.name = '\" + n", "u.code = '\" + code")) //$NON-NLS-1$ //$NON-NLS-2$
			.accept(intResolver);
		assertTrue(intResolver.getMarkerEvents()
			.isEmpty());
	}

	/**
	 * Only the declared creation changes to new SecureRandom(); the declared type stays Random and
	 * the import is added after java.util.Random.
	 */
	@Test
	void secureRandomRuleKeepsSeededRandoms() throws Exception {
		assertEquals(RANDOM.replace("import java.util.Random;\n", "import java.util.Random;\nimport java.security.SecureRandom;\n") //$NON-NLS-1$ //$NON-NLS-2$
			.replace("Random r = new Random();", "Random r = new SecureRandom();"), //$NON-NLS-1$ //$NON-NLS-2$
				TestWorkspace.apply(new UseSecureRandomRule(), RANDOM));
	}

	@Test
	void secureRandomResolverMarksTheTypeName() throws Exception {
		CompilationUnit astRoot = TestWorkspace.parse(RANDOM);
		UseSecureRandomResolver resolver = new UseSecureRandomResolver(node -> true);
		astRoot.accept(resolver);
		List<RuleResult2> markers = resolver.getMarkerEvents();
		assertEquals(1, markers.size());
		// The first "Random();" in the source is the local's creation, because the field reads
		// Random(42L), so the single marker points at that creation's type name and is six
		// characters long.
		assertEquals(RANDOM.indexOf("Random();"), markers.get(0).getOffset()); //$NON-NLS-1$
		assertEquals("Random".length(), markers.get(0).getLength()); //$NON-NLS-1$
		// A creation nested as a constructor argument is still found, and the marker points at the
		// inner Random type name.
		String nested = "package g1;\nimport java.util.Random;\nclass Random3 {\n\tObject o = new java.lang.ref.WeakReference<>(new Random());\n}\n"; //$NON-NLS-1$
		resolver = new UseSecureRandomResolver(node -> true);
		TestWorkspace.parse(nested).accept(resolver);
		assertEquals(1, resolver.getMarkerEvents().size());
		assertEquals(nested.indexOf("Random());"), resolver.getMarkerEvents().get(0).getOffset()); //$NON-NLS-1$
	}

	@Test
	void reuseRandomResolverMovesTheRandomToAField() throws Exception {
		// The marker covers the declaration statement without its indentation. The rewrite moves
		// it to a private field inserted just before roll(), after the seeded field.
		ReuseRandomObjectsResolver resolver = new ReuseRandomObjectsResolver(node -> true);
		CompilationUnit astRoot = assertMarker(resolver, RANDOM, "Random r = new Random();", //$NON-NLS-1$
				Messages.ReuseRandomObjectsRule_name);
		assertEquals(RANDOM.replace("\tvoid roll() {\n\t\tRandom r = new Random();\n", //$NON-NLS-1$
				"\tprivate Random r = new Random();\n\tvoid roll() {\n"), //$NON-NLS-1$
				TestWorkspace.rewrite(astRoot, resolver.getASTRewrite()));
	}

	/**
	 * Both methods declare a local r. The expected text moves only the declaration in a() to a
	 * field placed before a(); the target string occurs once, so the declaration in b() stays as
	 * it is.
	 */
	@Test
	void reuseRandomResolverMakesOneFieldPerName() throws Exception {
		String source = "package g1;\nimport java.util.Random;\nclass Random2 {\n\tint a() {\n\t\tRandom r = new Random();\n\t\treturn r.nextInt();\n\t}\n\tint b() {\n\t\tRandom r = new Random();\n\t\treturn r.nextInt();\n\t}\n}\n"; //$NON-NLS-1$
		CompilationUnit astRoot = TestWorkspace.parse(source);
		ReuseRandomObjectsResolver resolver = new ReuseRandomObjectsResolver(node -> true);
		astRoot.accept(resolver);
		assertEquals(source.replace("{\n\tint a() {\n\t\tRandom r = new Random();\n", //$NON-NLS-1$
				"{\n\tprivate Random r = new Random();\n\tint a() {\n"), //$NON-NLS-1$
				TestWorkspace.rewrite(astRoot, resolver.getASTRewrite()));
	}

	@Test
	void multiCatchResolverJoinsEqualCatchClauses() throws Exception {
		// The snippet runs from "try" up to the newline before the method's closing brace, so it
		// is the entire try statement, including the last catch's brace.
		String tryStatement = MULTI_CATCH.substring(MULTI_CATCH.indexOf("try"), MULTI_CATCH.indexOf("\n\t}\n\tvoid g()")); //$NON-NLS-1$ //$NON-NLS-2$
		MultiCatchResolver resolver = new MultiCatchResolver(node -> true);
		CompilationUnit astRoot = assertMarker(resolver, MULTI_CATCH, tryStatement, Messages.MultiCatchRule_name);
		// The two clauses merge into one union clause that keeps the first body.
		assertEquals(MULTI_CATCH.replace("IOException e) {\n\t\t\tlog(e);\n\t\t} catch (SQLException e)", //$NON-NLS-1$
				"IOException | SQLException e)"), //$NON-NLS-1$
				TestWorkspace.rewrite(astRoot, resolver.getASTRewrite()));
	}

	/**
	 * No marker here: FileNotFoundException is a subclass of IOException, and Java forbids related
	 * alternatives in a union type. The second try assigns to the catch parameter, which a
	 * multi-catch parameter, being implicitly final, cannot allow.
	 */
	@Test
	void multiCatchResolverKeepsRelatedOrAssignedCatchClauses() throws Exception {
		String source = "package g1;\nimport java.io.*;\nclass Catch2 {\n\tvoid f() {\n\t\ttry {\n\t\t\tg();\n\t\t} catch (FileNotFoundException e) {\n\t\t\tlog(e);\n\t\t} catch (IOException e) {\n\t\t\tlog(e);\n\t\t}\n\t\ttry {\n\t\t\tg();\n\t\t} catch (IOException e) {\n\t\t\te = null;\n\t\t} catch (RuntimeException e) {\n\t\t\te = null;\n\t\t}\n\t}\n\tvoid g() throws IOException {\n\t}\n\tvoid log(Exception e) {\n\t}\n}\n"; //$NON-NLS-1$
		MultiCatchResolver resolver = new MultiCatchResolver(node -> true);
		TestWorkspace.parse(source)
			.accept(resolver);
		assertTrue(resolver.getMarkerEvents()
			.isEmpty());
		// After log is renamed, the single method becomes two overloads for IOException and
		// SQLException. In a merged clause e would have type Exception, which neither overload
		// accepts, so the identical-looking bodies must not be joined.
		MultiCatchResolver overloads = new MultiCatchResolver(node -> true);
		TestWorkspace.parse(MULTI_CATCH.replace("Catch1", "Catch3").replace("log(", "handle(") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			.replace("void handle(Exception e) {", "void handle(IOException e) {\n\t}\n\tvoid handle(SQLException e) {")) //$NON-NLS-1$ //$NON-NLS-2$
			.accept(overloads);
		assertTrue(overloads.getMarkerEvents()
			.isEmpty());
	}

	/**
	 * The marker covers the explicit close statement, and the rewrite removes it together with its
	 * preceding newline and indentation.
	 */
	@Test
	void removeRedundantCloseResolverDropsTheClose() throws Exception {
		RemoveRedundantCloseResolver resolver = new RemoveRedundantCloseResolver(node -> true);
		CompilationUnit astRoot = assertMarker(resolver, CLOSE, "in.close();", Messages.RemoveRedundantCloseRule_name); //$NON-NLS-1$
		assertEquals(CLOSE.replace("\n\t\t\tin.close();", ""), //$NON-NLS-1$ //$NON-NLS-2$
				TestWorkspace.rewrite(astRoot, resolver.getASTRewrite()));
	}

	@Test
	void createTempFilesResolverUsesNio() throws Exception {
		CompilationUnit astRoot = TestWorkspace.parse(TEMP);
		CreateTempFilesUsingJavaNIOResolver resolver = new CreateTempFilesUsingJavaNIOResolver(node -> true);
		astRoot.accept(resolver);
		List<RuleResult2> markers = resolver.getMarkerEvents();
		// There is one marker per call, in source order.
		assertEquals(4, markers.size());
		// Including the semicolon in the search text matches only the two-argument call, because
		// the three-argument calls begin with the same text.
		assertEquals(TEMP.indexOf("File.createTempFile(\"p\", \".tmp\");"), markers.get(0).getOffset()); //$NON-NLS-1$
		assertEquals("File.createTempFile(\"p\", \".tmp\")".length(), markers.get(0).getLength()); //$NON-NLS-1$
		// The expected rewrite imports Files and Paths and appends .toFile() to each call. It
		// moves the directory to the first argument, as Paths.get for a new File literal, or as
		// toPath() on a variable or on a parenthesized conditional, so that the call applies to
		// the whole conditional.
		assertEquals(TEMP.replace("import java.io.*;\n", "import java.io.*;\nimport java.nio.file.Files;\nimport java.nio.file.Paths;\n") //$NON-NLS-1$ //$NON-NLS-2$
			.replace("File.createTempFile(\"p\", \".tmp\");", "Files.createTempFile(\"p\", \".tmp\").toFile();") //$NON-NLS-1$ //$NON-NLS-2$
			.replace("File.createTempFile(\"p\", \".tmp\", new File(\"d\"))", //$NON-NLS-1$
					"Files.createTempFile(Paths.get(\"d\"), \"p\", \".tmp\").toFile()") //$NON-NLS-1$
			.replace("File.createTempFile(\"p\", \".tmp\", d)", "Files.createTempFile(d.toPath(), \"p\", \".tmp\").toFile()") //$NON-NLS-1$ //$NON-NLS-2$
			.replace("File.createTempFile(\"a\", \".tmp\", flag ? d : other)", //$NON-NLS-1$
					"Files.createTempFile((flag ? d : other).toPath(), \"a\", \".tmp\").toFile()"), //$NON-NLS-1$
				TestWorkspace.rewrite(astRoot, resolver.getASTRewrite()));
	}

	/**
	 * Runs the resolver on the source and checks its single marker: the snippet's range, line and
	 * the rule name.
	 *
	 * @return the parsed unit, for the source of the resolver's rewrite
	 */
	private static CompilationUnit assertMarker(Resolvable resolver, String source, String snippet, String name)
			throws Exception {
		// The resolver's ASTRewrite belongs to this parse, which is why the parsed unit is
		// returned to callers that apply it.
		CompilationUnit astRoot = TestWorkspace.parse(source);
		// The cast is needed because Resolvable is not a visitor type; a resolver that does not
		// extend AbstractASTRuleVisitor fails here with a ClassCastException.
		astRoot.accept((AbstractASTRuleVisitor) resolver);
		List<RuleResult2> markers = resolver.getMarkerEvents();
		assertEquals(1, markers.size());
		RuleResult2 marker = markers.get(0);
		// indexOf finds the first occurrence, so the snippet must occur first at the marked
		// position in the source.
		assertEquals(source.indexOf(snippet), marker.getOffset());
		assertEquals(snippet.length(), marker.getLength());
		// The expected line is the 1-based line that the parsed unit reports for the snippet's
		// offset.
		assertEquals(astRoot.getLineNumber(source.indexOf(snippet)), marker.getLineNumber());
		assertEquals(name, marker.getName());
		return astRoot;
	}
}
