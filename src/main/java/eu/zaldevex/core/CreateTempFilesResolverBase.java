/*
 * Rewrites calls to the static createTempFile of java.io.File into
 * Files.createTempFile(...).toFile(). The prefix and suffix arguments are moved, and a third,
 * non-null directory argument is turned into a Path first. visit(CompilationUnit) registers the
 * Files and Paths imports before the invocations are visited. Each replacement then calls
 * onRewrite and the reportFinding hook, which subclasses can override.
 */
package eu.zaldevex.core;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.NullLiteral;

import eu.zaldevex.rules.api.AbstractImportRewriteVisitor;
import eu.zaldevex.rules.api.AnnotationMatcher;
import eu.zaldevex.rules.api.AstNodeFactory;

/**
 * Replaces {@code File.createTempFile(..)} with {@code Files.createTempFile(..).toFile()}, which
 * creates the file with restrictive permissions.
 */
public class CreateTempFilesResolverBase extends AbstractImportRewriteVisitor {

	private static final String FILES = "java.nio.file.Files"; //$NON-NLS-1$
	private static final String PATHS = "java.nio.file.Paths"; //$NON-NLS-1$

	@Override
	public boolean visit(CompilationUnit unit) {
		boolean visit = super.visit(unit);
		addImport(unit, FILES);
		addImport(unit, PATHS);
		return visit;
	}

	@Override
	public boolean visit(MethodInvocation invocation) {
		IMethodBinding method = invocation.resolveMethodBinding();
		List<Expression> arguments = invocation.arguments();
		// Any call that is not a static createTempFile declared on java.io.File with at least two
		// arguments is left unchanged; returning true still visits its children.
		if (!"createTempFile".equals(invocation.getName() //$NON-NLS-1$
			.getIdentifier()) || method == null || !Modifier.isStatic(method.getModifiers())
				|| !AnnotationMatcher.isContentOfType(method.getDeclaringClass(), "java.io.File") //$NON-NLS-1$
				|| arguments.size() < 2) {
			return true;
		}
		AST ast = invocation.getAST();
		List<Expression> newArguments = new ArrayList<>();
		// A literal null directory is dropped and gives the two-argument form, e.g.
		// createTempFile("a", ".tmp", null) becomes Files.createTempFile("a", ".tmp").toFile().
		if (arguments.size() == 3 && !(arguments.get(2) instanceof NullLiteral)) {
			Expression directory = arguments.get(2);
			// A new File(x) with one argument and no anonymous body becomes Paths.get(x), moving x
			// itself instead of wrapping a File.
			if (directory instanceof ClassInstanceCreation creation && creation.arguments()
				.size() == 1 && creation.getAnonymousClassDeclaration() == null) {
				newArguments.add(AstNodeFactory.createMethodInvocation(ast, createTypeName(PATHS, invocation),
						ast.newSimpleName("get"), (Expression) astRewrite.createMoveTarget((Expression) creation //$NON-NLS-1$
							.arguments()
							.get(0))));
			} else {
				Expression receiver = (Expression) astRewrite.createMoveTarget(directory);
				// A non-primary directory such as a ternary is parenthesised so that .toPath()
				// applies to the whole value.
				if (!AbstractStringUtilsVisitor.isPrimary(directory)) {
					receiver = AstNodeFactory.createParenthesizedExpression(ast, receiver);
				}
				newArguments.add(AstNodeFactory.createMethodInvocation(ast, receiver, ast.newSimpleName("toPath"))); //$NON-NLS-1$
			}
		}
		// The directory Path has to lead the new argument list, so prefix and suffix are appended
		// after it.
		newArguments.add((Expression) astRewrite.createMoveTarget(arguments.get(0)));
		newArguments.add((Expression) astRewrite.createMoveTarget(arguments.get(1)));
		MethodInvocation createTempFile = AstNodeFactory.createMethodInvocation(ast, createTypeName(FILES, invocation),
				ast.newSimpleName("createTempFile"), newArguments); //$NON-NLS-1$
		astRewrite.replace(invocation,
				AstNodeFactory.createMethodInvocation(ast, createTempFile, ast.newSimpleName("toFile")), null); //$NON-NLS-1$
		onRewrite();
		reportFinding(invocation);
		return true;
	}

	/**
	 * Called with each invocation that was replaced; does nothing here.
	 */
	public void reportFinding(MethodInvocation invocation) {
		// hook for resolvers
	}
}
