/*
 * Rewrites a try-with-resources statement whose body writes one String through a Writer resource
 * into a Files.writeString call. visit requires a single w.write(text) statement, a resource that
 * declares w as a Writer, and exactly two usages of w. The resource's initializer must be new
 * FileWriter(file), new BufferedWriter(new FileWriter(file)), or Files.newBufferedWriter(path[,
 * charset]). When the writer is the try's only resource and the try has no catch or finally, the
 * whole try is replaced. Otherwise only the write is replaced and the resource is dropped. Each
 * replacement calls onRewrite and then the matching reportIssue hook.
 */
package eu.zaldevex.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.CatchClause;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ExpressionStatement;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.TryStatement;
import org.eclipse.jdt.core.dom.VariableDeclarationExpression;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;

import eu.zaldevex.rules.api.AbstractImportRewriteVisitor;
import eu.zaldevex.rules.api.AnnotationMatcher;
import eu.zaldevex.rules.api.AstNodeFactory;
import eu.zaldevex.rules.api.NameUsageFinder;
import eu.zaldevex.rules.api.NodeUtils;

/**
 * Replaces a writer resource of a try-with-resources statement that only writes one String with
 * {@code Files.writeString(path, text[, charset])}: the whole try when nothing else is left of it,
 * else the write statement.
 */
public class AbstractTryStatementRule extends AbstractImportRewriteVisitor {

	/**
	 * Each fully qualified name serves both as an import and for binding checks.
	 */
	private static final String FILES = "java.nio.file.Files"; //$NON-NLS-1$
	private static final String PATHS = "java.nio.file.Paths"; //$NON-NLS-1$
	private static final String CHARSET = "java.nio.charset.Charset"; //$NON-NLS-1$
	private static final String FILE_WRITER = "java.io.FileWriter"; //$NON-NLS-1$

	@Override
	public boolean visit(CompilationUnit unit) {
		boolean visit = super.visit(unit);
		// The three names go to addImport at the start of each unit, before any try in it is
		// visited.
		addImport(unit, FILES);
		addImport(unit, PATHS);
		addImport(unit, CHARSET);
		return visit;
	}

	@Override
	public boolean visit(TryStatement tryStatement) {
		ExpressionStatement writeStatement = NodeUtils.findSingleBlockStatement(tryStatement.getBody(),
				ExpressionStatement.class)
			.orElse(null);
		// The write must have a plain variable receiver, as in w.write(s); this.w.write(s) leaves
		// the try unchanged.
		if (writeStatement == null || !(writeStatement.getExpression() instanceof MethodInvocation write)
				|| !"write".equals(write.getName() //$NON-NLS-1$
					.getIdentifier())
				|| !(write.getExpression() instanceof SimpleName writer)) {
			return true;
		}
		Expression text = NodeUtils.findSingleArgument(write)
			.orElse(null);
		VariableDeclarationExpression resource = findResource(tryStatement, writer);
		// Exactly two usages of the writer are allowed in the try, e.g. its declaration and the
		// write receiver; a third, such as w.flush(), stops the rewrite.
		NameUsageFinder usages = new NameUsageFinder(writer);
		tryStatement.accept(usages);
		// The single argument must be a String, so write(char[]) and write(int) calls are skipped.
		if (text == null || !AnnotationMatcher.isContentOfType(text.resolveTypeBinding(), String.class.getName())
				|| resource == null || usages.getUsages()
					.size() != 2) {
			return true;
		}
		// findResource only returns single-fragment resources, so fragment 0 is the writer.
		Expression initializer = ((VariableDeclarationFragment) resource.fragments()
			.get(0)).getInitializer();
		Expression file = findWrittenFile(initializer);
		MethodInvocation filesCall = findNewBufferedWriter(initializer);
		// Neither shape matched, so there is nothing to rewrite.
		if (file == null && filesCall == null) {
			return true;
		}
		AST ast = tryStatement.getAST();
		List<Expression> arguments = new ArrayList<>();
		MethodInvocation writeString = AstNodeFactory.createMethodInvocation(ast, createTypeName(FILES, tryStatement),
				ast.newSimpleName("writeString"), arguments); //$NON-NLS-1$
		if (file != null) {
			// A String file becomes Paths.get(file) and a File becomes file.toPath().
			// Charset.defaultCharset() keeps FileWriter's default charset. For example, new
			// FileWriter("a.txt") with text s gives Files.writeString(Paths.get("a.txt"), s,
			// Charset.defaultCharset()).
			Expression movedFile = (Expression) astRewrite.createMoveTarget(file);
			writeString.arguments()
				.add(AnnotationMatcher.isContentOfType(file.resolveTypeBinding(), String.class.getName())
						? AstNodeFactory.createMethodInvocation(ast, createTypeName(PATHS, tryStatement),
								ast.newSimpleName("get"), movedFile) //$NON-NLS-1$
						: AstNodeFactory.createMethodInvocation(ast, movedFile, ast.newSimpleName("toPath"))); //$NON-NLS-1$
			writeString.arguments()
				.add(astRewrite.createMoveTarget(text));
			writeString.arguments()
				.add(AstNodeFactory.createMethodInvocation(ast, createTypeName(CHARSET, tryStatement),
						ast.newSimpleName("defaultCharset"))); //$NON-NLS-1$
		} else {
			// findNewBufferedWriter guarantees one or two arguments, the second a Charset;
			// Files.newBufferedWriter(p, cs) gives Files.writeString(p, text, cs).
			List<?> filesArguments = filesCall.arguments();
			writeString.arguments()
				.add(astRewrite.createMoveTarget((Expression) filesArguments.get(0)));
			writeString.arguments()
				.add(astRewrite.createMoveTarget(text));
			if (filesArguments.size() == 2) {
				writeString.arguments()
					.add(astRewrite.createMoveTarget((Expression) filesArguments.get(1)));
			}
		}
		ExpressionStatement writeStringStatement = ast.newExpressionStatement(writeString);
		// The body holds only the write, so the whole try can go when nothing else (another
		// resource, a catch, a finally) would be lost.
		if (tryStatement.catchClauses()
			.isEmpty() && tryStatement.getFinally() == null && tryStatement.resources()
				.size() == 1) {
			astRewrite.replace(tryStatement, writeStringStatement, null);
			onRewrite();
			reportIssue(tryStatement);
		} else {
			astRewrite.replace(writeStatement, writeStringStatement, null);
			if (tryStatement.resources()
				.size() > 1) {
				// With other resources left, only this one is removed from the list.
				astRewrite.getListRewrite(tryStatement, TryStatement.RESOURCES2_PROPERTY)
					.remove(resource, null);
			} else {
				// The rewrite of a try whose last resource is removed keeps the closing parenthesis,
				// so the try is built anew without resources.
				TryStatement plainTry = ast.newTryStatement();
				plainTry.setBody((Block) astRewrite.createMoveTarget(tryStatement.getBody()));
				for (Object catchClause : tryStatement.catchClauses()) {
					plainTry.catchClauses()
						.add(astRewrite.createMoveTarget((CatchClause) catchClause));
				}
				if (tryStatement.getFinally() != null) {
					plainTry.setFinally((Block) astRewrite.createMoveTarget(tryStatement.getFinally()));
				}
				astRewrite.replace(tryStatement, plainTry, null);
			}
			// In this branch the hook receives the write statement, not the try.
			onRewrite();
			reportIssue(writeStatement);
		}
		return true;
	}

	/**
	 * Called with each try statement that was replaced; does nothing here.
	 */
	public void reportIssue(TryStatement tryStatement) {
		// hook for resolvers
	}

	/**
	 * Called with each write statement that was replaced; does nothing here.
	 */
	public void reportIssue(ExpressionStatement writeStatement) {
		// hook for resolvers
	}

	/**
	 * @return the resource that declares the writer as a {@link java.io.Writer}, or null
	 */
	private static VariableDeclarationExpression findResource(TryStatement tryStatement, SimpleName writer) {
		for (VariableDeclarationExpression resource : NodeUtils.convertToTypedList(tryStatement.resources(),
				VariableDeclarationExpression.class)) {
			VariableDeclarationFragment fragment = (VariableDeclarationFragment) resource.fragments()
				.get(0);
			// The resource must declare one variable whose binding equals the write receiver's
			// binding and whose declared type matches java.io.Writer.
			if (resource.fragments()
				.size() == 1 && fragment.resolveBinding() != null
					&& fragment.resolveBinding()
						.isEqualTo(writer.resolveBinding())
					&& AnnotationMatcher.matchesAnyType(resource.getType()
						.resolveBinding(), Collections.singletonList("java.io.Writer"))) { //$NON-NLS-1$
				return resource;
			}
		}
		return null;
	}

	/**
	 * @return the String or File of {@code new FileWriter(file)} or
	 *         {@code new BufferedWriter(new FileWriter(file))}, or null
	 */
	private static Expression findWrittenFile(Expression initializer) {
		// At most one BufferedWriter layer is unwrapped before the FileWriter is looked for.
		Expression creation = initializer;
		if (creation instanceof ClassInstanceCreation bufferedWriter
				&& AbstractBufferedReaderRule.isSingleArgumentCreation(bufferedWriter, "java.io.BufferedWriter")) { //$NON-NLS-1$
			creation = (Expression) bufferedWriter.arguments()
				.get(0);
		}
		if (!(creation instanceof ClassInstanceCreation fileWriter)
				|| !AbstractBufferedReaderRule.isSingleArgumentCreation(fileWriter, FILE_WRITER)) {
			return null;
		}
		Expression file = (Expression) fileWriter.arguments()
			.get(0);
		ITypeBinding type = file.resolveTypeBinding();
		// Only a String or File argument is accepted; any other FileWriter argument yields null.
		if (AnnotationMatcher.isContentOfType(type, String.class.getName())
				|| AnnotationMatcher.isContentOfType(type, "java.io.File")) { //$NON-NLS-1$
			return file;
		}
		return null;
	}

	/**
	 * @return {@code Files.newBufferedWriter(path[, charset])}, or null
	 */
	private static MethodInvocation findNewBufferedWriter(Expression initializer) {
		if (!(initializer instanceof MethodInvocation invocation) || !"newBufferedWriter".equals(invocation.getName() //$NON-NLS-1$
			.getIdentifier())) {
			return null;
		}
		IMethodBinding method = invocation.resolveMethodBinding();
		List<?> arguments = invocation.arguments();
		// The call must resolve to a method declared in Files. A second argument must be a
		// Charset, so Files.newBufferedWriter(p, StandardOpenOption.APPEND) is rejected.
		if (method == null || !AnnotationMatcher.isContentOfType(method.getDeclaringClass(), FILES)
				|| arguments.isEmpty() || arguments.size() > 2 || (arguments.size() == 2
						&& !AnnotationMatcher.isContentOfType(((Expression) arguments.get(1)).resolveTypeBinding(), CHARSET))) {
			return null;
		}
		return invocation;
	}
}
