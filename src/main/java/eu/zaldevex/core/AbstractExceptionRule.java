/*
 * Shared helpers for rules that turn an expected exception into an assertion: reading the
 * exception type from a Class literal, checking that a throwing node sits in the method body's
 * final statement, building a lambda body from that node, and dropping the exception from the
 * throws clause. Edits go through the inherited astRewrite, so they are recorded rather than
 * applied to the tree directly. Subclasses call these from their own visit methods once they
 * decide a method qualifies.
 */
package eu.zaldevex.core;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ExpressionStatement;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.Statement;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.rewrite.ListRewrite;

import eu.zaldevex.rules.api.AbstractImportRewriteVisitor;
import eu.zaldevex.rules.api.AnnotationMatcher;
import eu.zaldevex.rules.api.NodeUtils;

abstract class AbstractExceptionRule extends AbstractImportRewriteVisitor {

	protected static final String EXCEPTION_CLASS_NAME = Exception.class.getName();

	/**
	 * Compares the node's parent with the body's final statement, so the node must be a direct
	 * child of a top-level statement; a node nested deeper, e.g. inside an if block, gives false.
	 * The body must be non-null and hold at least one statement.
	 */
	protected boolean isLastStatement(MethodDeclaration methodDecl, ASTNode node) {
		List<Statement> statements = NodeUtils.convertToTypedList(methodDecl.getBody()
			.statements(), Statement.class);
		int lastIndex = statements.size() - 1;
		Statement lastStmt = statements.get(lastIndex);
		if (lastStmt == node.getParent()) {
			return true;
		}

		return false;
	}

	/**
	 * Accepts only a parameterized Class type with exactly one type argument, e.g.
	 * IOException.class resolves to Class<IOException> and yields IOException; a raw type, or an
	 * argument the matcher does not relate to java.lang.Exception, gives an empty result.
	 */
	@SuppressWarnings("nls")
	protected Optional<ITypeBinding> getExpectedExceptionType(Expression expectedValue) {
		ITypeBinding expectedType = expectedValue.resolveTypeBinding();
		if (AnnotationMatcher.isContentOfType(expectedType, Class.class.getName())
				&& expectedType.isParameterizedType()) {
			ITypeBinding[] typeArguments = expectedType.getTypeArguments();
			if (typeArguments.length == 1) {
				ITypeBinding exceptionType = typeArguments[0];
				boolean isException = AnnotationMatcher.isContentOfType(exceptionType, EXCEPTION_CLASS_NAME)
						|| AnnotationMatcher.matchesAnyType(exceptionType, Collections.singletonList(EXCEPTION_CLASS_NAME));
				if (isException) {
					return Optional.of(exceptionType);
				}
			}
		}

		return Optional.empty();
	}

	/*
	 * An expression statement's expression is copied as is; any other node is
	 * wrapped into a block holding a copy of its parent statement.
	 */
	protected ASTNode toLambdaBody(ASTNode statementNode) {
		// An expression becomes an expression lambda body such as () -> foo(), while a throw needs
		// its whole statement inside a block, () -> { throw e; }.
		if (statementNode.getLocationInParent() == ExpressionStatement.EXPRESSION_PROPERTY) {
			return astRewrite
				.createCopyTarget(statementNode);
		}

		Block body = statementNode.getAST()
			.newBlock();
		body.statements()
			.add((Statement) astRewrite
				.createCopyTarget(statementNode.getParent()));
		return body;
	}

	/**
	 * Removes each throws entry whose resolved type the matcher deems the same as the given type;
	 * other declared exceptions stay, and removals are recorded on the list rewrite rather than on
	 * the list being iterated.
	 */
	protected void removeThrownException(MethodDeclaration methodDecl, ITypeBinding exceptionTypeToRemove) {
		List<Type> thrownExceptions = NodeUtils.convertToTypedList(methodDecl.thrownExceptionTypes(), Type.class);
		ListRewrite thrownExceptionRewriter = astRewrite.getListRewrite(methodDecl,
				MethodDeclaration.THROWN_EXCEPTION_TYPES_PROPERTY);
		for (Type thrownException : thrownExceptions) {
			ITypeBinding thrownExceptionBinding = thrownException.resolveBinding();
			if (AnnotationMatcher.isSameType(thrownExceptionBinding, exceptionTypeToRemove)) {
				thrownExceptionRewriter.remove(thrownException, null);
			}
		}
	}

	/**
	 * Returns what the detector reports after walking the whole subtree; lambda bodies may only
	 * capture effectively final locals, so such a find blocks the rewrite.
	 */
	protected boolean containsUnsafeStatement(ASTNode expression) {
		NonFinalLocalDetector nonFinalLocalDetector = new NonFinalLocalDetector();
		expression.accept(nonFinalLocalDetector);
		return nonFinalLocalDetector.foundNonFinalLocal();
	}
}
