/*
 * Rewrites a variable declaration whose initializer wraps a single-argument file reader in a
 * single-argument buffered reader into a Files factory call that takes a Path and the default
 * charset. The three constructor strings select the wrapped types and the factory method, so a
 * subclass reuses the same matching and rewriting path unchanged. visit(CompilationUnit) requests
 * the imports up front. visit(VariableDeclarationFragment) performs each replacement and then
 * calls onRewrite and the reportIssue hook.
 */
package eu.zaldevex.core;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;

import eu.zaldevex.rules.api.AbstractImportRewriteVisitor;
import eu.zaldevex.rules.api.AnnotationMatcher;
import eu.zaldevex.rules.api.AstNodeFactory;

/**
 * Replaces {@code new BufferedReader(new FileReader(file))} in a declaration with
 * {@code Files.newBufferedReader(path, Charset.defaultCharset())}; the default charset is the one
 * FileReader uses. {@link AbstractBufferedWriterRule} does the same for writers.
 */
public class AbstractBufferedReaderRule extends AbstractImportRewriteVisitor {

	private static final String FILES = "java.nio.file.Files"; //$NON-NLS-1$
	private static final String PATHS = "java.nio.file.Paths"; //$NON-NLS-1$
	private static final String CHARSET = "java.nio.charset.Charset"; //$NON-NLS-1$

	/**
	 * These hold the fully qualified names of the outer and inner classes, which are matched
	 * through isContentOfType, and the name of the Files method that replaces the pair.
	 */
	private final String bufferedType;
	private final String fileType;
	private final String factoryMethod;

	/**
	 * Replaces buffered readers.
	 */
	public AbstractBufferedReaderRule() {
		// For example, new BufferedReader(new FileReader("in.txt")) becomes
		// Files.newBufferedReader(Paths.get("in.txt"), Charset.defaultCharset()).
		this("java.io.BufferedReader", "java.io.FileReader", "newBufferedReader"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/**
	 * Replaces {@code new <bufferedType>(new <fileType>(file))} with {@code Files.<factoryMethod>(..)}.
	 */
	protected AbstractBufferedReaderRule(String bufferedType, String fileType, String factoryMethod) {
		this.bufferedType = bufferedType;
		this.fileType = fileType;
		this.factoryMethod = factoryMethod;
	}

	@Override
	public boolean visit(CompilationUnit unit) {
		// The superclass visit runs first and its result decides whether children are visited; the
		// three imports are requested for every unit whether or not any declaration later matches.
		boolean visit = super.visit(unit);
		addImport(unit, FILES);
		addImport(unit, PATHS);
		addImport(unit, CHARSET);
		return visit;
	}

	@Override
	public boolean visit(VariableDeclarationFragment fragment) {
		// Only an initializer of this exact nested shape qualifies; a buffered reader built from a
		// variable, or given an extra size argument, is left alone.
		if (!(fragment.getInitializer() instanceof ClassInstanceCreation creation)
				|| !isSingleArgumentCreation(creation, bufferedType)
				|| !(creation.arguments()
					.get(0) instanceof ClassInstanceCreation fileCreation)
				|| !isSingleArgumentCreation(fileCreation, fileType)) {
			return true;
		}
		Expression file = (Expression) fileCreation.arguments()
			.get(0);
		// Only a String or java.io.File argument is turned into a Path; an argument of any other
		// type makes the method skip the fragment.
		ITypeBinding argumentType = file.resolveTypeBinding();
		boolean isString = AnnotationMatcher.isContentOfType(argumentType, String.class.getName());
		if (!isString && !AnnotationMatcher.isContentOfType(argumentType, "java.io.File")) { //$NON-NLS-1$
			return true;
		}
		AST ast = fragment.getAST();
		MethodInvocation charset = AstNodeFactory.createMethodInvocation(ast, createTypeName(CHARSET, fragment),
				ast.newSimpleName("defaultCharset")); //$NON-NLS-1$
		MethodInvocation factoryCall = AstNodeFactory.createMethodInvocation(ast, createTypeName(FILES, fragment),
				ast.newSimpleName(factoryMethod));
		// The argument node is moved rather than copied, so the original expression is reused
		// inside the new call.
		Expression movedFile = (Expression) astRewrite.createMoveTarget(file);
		// A String s becomes Paths.get(s), and a File f becomes f.toPath().
		Expression path = isString
				? AstNodeFactory.createMethodInvocation(ast, createTypeName(PATHS, fragment), ast.newSimpleName("get"), //$NON-NLS-1$
						movedFile)
				: AstNodeFactory.createMethodInvocation(ast, movedFile, ast.newSimpleName("toPath")); //$NON-NLS-1$
		// The order of these two additions matters: the factory takes the path first and the
		// charset second.
		factoryCall.arguments()
			.add(path);
		factoryCall.arguments()
			.add(charset);
		// Only the creation is replaced, so the fragment's variable name and the declared type
		// stay as they were.
		astRewrite.replace(creation, factoryCall, null);
		onRewrite();
		// reportIssue receives the original creation node, not the factory call that replaced it.
		reportIssue(creation);
		return true;
	}

	/**
	 * Called with each buffered reader or writer creation that was replaced; does nothing here.
	 */
	public void reportIssue(ClassInstanceCreation creation) {
		// hook for resolvers
	}

	/**
	 * This check is shared by the outer and the inner creation. It requires exactly one argument,
	 * no anonymous class body, and a type that isContentOfType matches to the given name.
	 */
	static boolean isSingleArgumentCreation(ClassInstanceCreation creation, String type) {
		return creation.arguments()
			.size() == 1 && creation.getAnonymousClassDeclaration() == null
				&& AnnotationMatcher.isContentOfType(creation.resolveTypeBinding(), type);
	}
}
