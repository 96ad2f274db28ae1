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
 * FileReader uses.
 */
public class AbstractBufferedReaderRule extends AbstractImportRewriteVisitor {

	private static final String FILES = "java.nio.file.Files"; //$NON-NLS-1$
	private static final String PATHS = "java.nio.file.Paths"; //$NON-NLS-1$
	private static final String CHARSET = "java.nio.charset.Charset"; //$NON-NLS-1$

	@Override
	public boolean visit(CompilationUnit unit) {
		boolean visit = super.visit(unit);
		addImport(unit, FILES);
		addImport(unit, PATHS);
		addImport(unit, CHARSET);
		return visit;
	}

	@Override
	public boolean visit(VariableDeclarationFragment fragment) {
		if (!(fragment.getInitializer() instanceof ClassInstanceCreation creation)
				|| !isSingleArgumentCreation(creation, "java.io.BufferedReader") //$NON-NLS-1$
				|| !(creation.arguments()
					.get(0) instanceof ClassInstanceCreation fileReader)
				|| !isSingleArgumentCreation(fileReader, "java.io.FileReader")) { //$NON-NLS-1$
			return true;
		}
		Expression file = (Expression) fileReader.arguments()
			.get(0);
		ITypeBinding fileType = file.resolveTypeBinding();
		boolean isString = AnnotationMatcher.isContentOfType(fileType, String.class.getName());
		if (!isString && !AnnotationMatcher.isContentOfType(fileType, "java.io.File")) { //$NON-NLS-1$
			return true;
		}
		AST ast = fragment.getAST();
		MethodInvocation charset = AstNodeFactory.createMethodInvocation(ast, createTypeName(CHARSET, fragment),
				ast.newSimpleName("defaultCharset")); //$NON-NLS-1$
		MethodInvocation newBufferedReader = AstNodeFactory.createMethodInvocation(ast,
				createTypeName(FILES, fragment), ast.newSimpleName("newBufferedReader")); //$NON-NLS-1$
		Expression movedFile = (Expression) astRewrite.createMoveTarget(file);
		Expression path = isString
				? AstNodeFactory.createMethodInvocation(ast, createTypeName(PATHS, fragment), ast.newSimpleName("get"), //$NON-NLS-1$
						movedFile)
				: AstNodeFactory.createMethodInvocation(ast, movedFile, ast.newSimpleName("toPath")); //$NON-NLS-1$
		newBufferedReader.arguments()
			.add(path);
		newBufferedReader.arguments()
			.add(charset);
		astRewrite.replace(creation, newBufferedReader, null);
		onRewrite();
		reportIssue(creation);
		return true;
	}

	/**
	 * Called with each BufferedReader creation that was replaced; does nothing here.
	 */
	public void reportIssue(ClassInstanceCreation creation) {
		// hook for resolvers
	}

	private static boolean isSingleArgumentCreation(ClassInstanceCreation creation, String type) {
		return creation.arguments()
			.size() == 1 && creation.getAnonymousClassDeclaration() == null
				&& AnnotationMatcher.isContentOfType(creation.resolveTypeBinding(), type);
	}
}
