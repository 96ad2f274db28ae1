/*
 * Rewrites JUnit 4 tests declared as @Test(expected = X.class) into a call to assertThrows on the
 * configured assert class. Visiting a compilation unit adds the static import; each method
 * declaration then passes a chain of checks (test annotation, expected member, exception type, a
 * single throwing node, the detector's non-final-local check, last statement), and any failed
 * check leaves the method untouched. When all pass, the throwing statement becomes
 * assertThrows(X.class, () -> ...), X leaves the throws clause and the expected member is removed
 * from the annotation.
 */
package eu.zaldevex.core;

import java.util.List;
import java.util.Optional;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ExpressionStatement;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.LambdaExpression;
import org.eclipse.jdt.core.dom.MemberValuePair;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.Name;
import org.eclipse.jdt.core.dom.NormalAnnotation;
import org.eclipse.jdt.core.dom.ThrowStatement;

import eu.zaldevex.rules.api.NodeUtils;

public class ExpectedExceptionRewriter extends AbstractExceptionRule implements NormalAnnotationVisitor {

	protected static final String EXCEPTION_TYPE_NAME = Exception.class.getName();

	public static final String TEST_ANNOTATION_NAME = "org.junit.Test"; //$NON-NLS-1$
	private static final String ASSERT_THROWS_METHOD = "assertThrows"; //$NON-NLS-1$

	/**
	 * Fully qualified class whose static assertThrows is imported and called; setAssertClassName
	 * changes it only for imports and calls made afterwards.
	 */
	private String assertClassName;

	public ExpectedExceptionRewriter(String assertClassName) {
		this.assertClassName = assertClassName;
	}

	@Override
	public boolean visit(CompilationUnit compilationUnit) {
		boolean superVisit = super.visit(compilationUnit);
		if (superVisit) {
			// The import is requested only when the superclass accepts the unit, and before any of
			// its methods is rewritten.
			addStaticImport(compilationUnit, assertClassName + '.' + ASSERT_THROWS_METHOD);
		}
		return superVisit;
	}

	/**
	 * Returning false stops descent into the method whenever it is not rewritten; true is returned
	 * only after a rewrite.
	 */
	@Override
	public boolean visit(MethodDeclaration methodDecl) {

		NormalAnnotation testAnnotation = JUnitTestAnnotations.findNormalTestAnnotation(methodDecl)
			.orElse(null);
		if (testAnnotation == null) {
			return false;
		}

		MemberValuePair expectedValuePair = JUnitTestAnnotations.findMemberValuePair(testAnnotation, "expected"); //$NON-NLS-1$
		if (expectedValuePair == null) {
			return false;
		}

		ITypeBinding expectedExceptionType = getExpectedExceptionType(expectedValuePair.getValue()).orElse(null);
		if (expectedExceptionType == null) {
			return false;
		}

		// A method with several candidate throwing nodes, or none, is skipped, since the lambda
		// can wrap only one.
		ASTNode throwingNode = findThrowingNode(methodDecl, expectedExceptionType).orElse(null);
		if (throwingNode == null) {
			return false;
		}

		if (containsUnsafeStatement(throwingNode)) {
			return false;
		}

		// Code after the throwing statement would be cut off from the lambda, so only a node in
		// the final statement is moved.
		if (!isLastStatement(methodDecl, throwingNode)) {
			return false;
		}

		rewriteToAssertThrows(methodDecl, expectedExceptionType, throwingNode, expectedValuePair, testAnnotation);

		return true;
	}

	/**
	 * A body made of a single expression statement is taken outright, whatever it throws;
	 * otherwise the collector must find exactly one node that declares or throws the expected
	 * type. A method without a body gives an empty result.
	 */
	private Optional<ASTNode> findThrowingNode(MethodDeclaration methodDecl, ITypeBinding expectedExceptionType) {
		Block methodBody = methodDecl.getBody();
		if (methodBody == null) {
			return Optional.empty();
		}

		ExpressionStatement singleThrowingExpression = NodeUtils.findSingleBlockStatement(methodBody, ExpressionStatement.class)
			.orElse(null);
		if (singleThrowingExpression != null) {
			return Optional.of(singleThrowingExpression.getExpression());
		}

		ThrowingNodeCollector throwingNodeCollector = new ThrowingNodeCollector(expectedExceptionType);
		if (!hasSingleThrowingNode(methodBody, throwingNodeCollector)) {
			return Optional.empty();
		}

		return Optional.of(throwingNodeCollector.getCollectedNodes()
			.get(0));

	}

	/**
	 * Accepts the single collected node only if it is the whole expression of an expression
	 * statement or a throw statement, e.g. foo(); or throw new X();. A call nested as an
	 * initializer, as in int n = parse(s);, is rejected because the rewrite replaces the node's
	 * parent, which must then be a statement.
	 */
	private boolean hasSingleThrowingNode(Block methodBody, ThrowingNodeCollector throwingNodeCollector) {
		methodBody.accept(throwingNodeCollector);
		List<ASTNode> collectedNodes = throwingNodeCollector.getCollectedNodes();
		if (collectedNodes.size() != 1) {
			return false;
		}
		ASTNode throwingNode = collectedNodes.get(0);
		if (throwingNode.getLocationInParent() != ExpressionStatement.EXPRESSION_PROPERTY
				&& throwingNode.getLocationInParent() != ThrowStatement.EXPRESSION_PROPERTY) {
			return false;
		}
		return true;
	}

	@SuppressWarnings("nls")
	private void rewriteToAssertThrows(MethodDeclaration methodDecl,
			ITypeBinding expectedExceptionType,
			ASTNode throwingNode,
			MemberValuePair expectedValuePair,
			NormalAnnotation testAnnotation) {
		AST ast = methodDecl.getAST();

		// A present qualifier becomes the invocation's receiver; otherwise the call stays
		// unqualified, e.g. assertThrows(X.class, () -> foo()).
		Optional<Name> qualifierName = importedQualifier(assertClassName + '.' + ASSERT_THROWS_METHOD, methodDecl);

		MethodInvocation assertThrowsInvocation = ast.newMethodInvocation();
		assertThrowsInvocation.setName(ast.newSimpleName(ASSERT_THROWS_METHOD));
		qualifierName.ifPresent(assertThrowsInvocation::setExpression);

		// The X.class literal is copied from the annotation into the first argument, because the
		// annotation member itself is removed below.
		Expression expectedCopy = (Expression) astRewrite.createCopyTarget(expectedValuePair.getValue());

		LambdaExpression lambdaExpression = ast.newLambdaExpression();
		lambdaExpression.setBody(toLambdaBody(throwingNode));

		List<Expression> assertThrowsArguments = assertThrowsInvocation.arguments();
		assertThrowsArguments.add(expectedCopy);
		assertThrowsArguments.add(lambdaExpression);

		// Only X is dropped from the throws clause; other declared exceptions remain.
		removeThrownException(methodDecl, expectedExceptionType);

		ExpressionStatement assertThrowsStatement = ast.newExpressionStatement(assertThrowsInvocation);
		// Replacing the parent swaps the whole original statement, expression or throw, for the
		// new call.
		astRewrite.replace(throwingNode.getParent(), assertThrowsStatement, null);

		visitNormalAnnotation(testAnnotation);

		JUnitTestAnnotations.simplifyTestAnnotation(astRewrite, testAnnotation, expectedValuePair);

		onRewrite();
	}

	protected void setAssertClassName(String assertClassName) {
		this.assertClassName = assertClassName;
	}

}
