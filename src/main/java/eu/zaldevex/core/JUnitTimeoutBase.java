/*
 * Rewrites a JUnit 4 test with a timeout member so that its body runs inside
 * assertTimeoutPreemptively, e.g. @Test(timeout = 500) becomes @Test with the body wrapped in
 * assertTimeoutPreemptively(Duration.ofMillis(500), () -> { ... }). The needed imports are added
 * first, the old body is moved into a lambda, the body is replaced by a block holding just the new
 * call, and the timeout pair is taken out of the annotation.
 */
package eu.zaldevex.core;

import java.util.Optional;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.LambdaExpression;
import org.eclipse.jdt.core.dom.MemberValuePair;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.Name;
import org.eclipse.jdt.core.dom.NormalAnnotation;

import eu.zaldevex.rules.api.AbstractImportRewriteVisitor;

/**
 * Moves the timeout of a JUnit 4 {@code @Test(timeout = n)} into the body:
 * {@code assertTimeoutPreemptively(Duration.ofMillis(n), () -> { body });}.
 */
public class JUnitTimeoutBase extends AbstractImportRewriteVisitor {

	private static final String ASSERT_TIMEOUT_PREEMPTIVELY = "org.junit.jupiter.api.Assertions.assertTimeoutPreemptively"; //$NON-NLS-1$
	private static final String DURATION = "java.time.Duration"; //$NON-NLS-1$

	@Override
	public boolean visit(MethodDeclaration methodDeclaration) {
		NormalAnnotation annotation = JUnitTestAnnotations.findNormalTestAnnotation(methodDeclaration)
			.orElse(null);
		if (annotation == null) {
			// Returning false skips the whole method, its children included, when it has no such
			// annotation.
			return false;
		}
		MemberValuePair pair = JUnitTestAnnotations.findMemberValuePair(annotation, "timeout"); //$NON-NLS-1$
		Block body = methodDeclaration.getBody();
		if (pair == null || body == null) {
			return false;
		}
		AST ast = methodDeclaration.getAST();
		// Both imports are requested before the names at 491 and 500 are built from them.
		addStaticImport(getCompilationUnit(), ASSERT_TIMEOUT_PREEMPTIVELY);
		addImport(getCompilationUnit(), DURATION);

		MethodInvocation ofMillis = ast.newMethodInvocation();
		ofMillis.setExpression(createTypeName(DURATION, methodDeclaration));
		ofMillis.setName(ast.newSimpleName("ofMillis")); //$NON-NLS-1$
		// The timeout value is copied as written, so a constant or expression keeps its form
		// inside ofMillis.
		ofMillis.arguments()
			.add(astRewrite.createCopyTarget(pair.getValue()));

		LambdaExpression lambda = ast.newLambdaExpression();
		// Moving, not copying, the body keeps its statements and comments, and the replace at 511
		// then leaves only the wrapper in its place.
		lambda.setBody(astRewrite.createMoveTarget(body));

		MethodInvocation assertTimeout = ast.newMethodInvocation();
		Optional<Name> qualifier = importedQualifier(ASSERT_TIMEOUT_PREEMPTIVELY, methodDeclaration);
		qualifier.ifPresent(assertTimeout::setExpression);
		assertTimeout.setName(ast.newSimpleName("assertTimeoutPreemptively")); //$NON-NLS-1$
		assertTimeout.arguments()
			.add(ofMillis);
		assertTimeout.arguments()
			.add(lambda);

		Block newBody = ast.newBlock();
		newBody.statements()
			.add(ast.newExpressionStatement(assertTimeout));
		astRewrite.replace(body, newBody, null);

		// Drops the timeout pair so the timeout is not enforced twice.
		JUnitTestAnnotations.simplifyTestAnnotation(astRewrite, annotation, pair);
		createFix(annotation);
		onRewrite();
		return true;
	}

	/**
	 * Called after the timeout of the given test annotation was moved into the
	 * body.
	 */
	public void createFix(NormalAnnotation testAnnotation) {
		/* Consume event. */
	}
}
