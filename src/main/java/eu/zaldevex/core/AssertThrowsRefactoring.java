package eu.zaldevex.core;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ExpressionStatement;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.Initializer;
import org.eclipse.jdt.core.dom.LambdaExpression;
import org.eclipse.jdt.core.dom.MarkerAnnotation;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.Name;
import org.eclipse.jdt.core.dom.Statement;
import org.eclipse.jdt.core.dom.ThrowStatement;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.VariableDeclarationStatement;
import org.eclipse.jdt.core.dom.rewrite.ListRewrite;

import eu.zaldevex.rules.api.IdentifierScope;
import eu.zaldevex.rules.api.NodeUtils;
import eu.zaldevex.rules.api.AnnotationMatcher;

/**
 * Replaces the expectations of an ExpectedException rule inside a test method
 * by an assertThrows invocation which wraps the throwing statement in a
 * lambda expression.
 * <p>
 * Expected messages, message matchers and causes result in additional
 * assertions on a variable that stores the result of assertThrows.
 *
 */
public class AssertThrowsRefactoring extends AbstractExceptionRule implements ASTNodeVisitor {

	private static final String GET_MESSAGE_METHOD = "getMessage"; //$NON-NLS-1$
	private static final String ASSERT_TRUE_METHOD = "assertTrue"; //$NON-NLS-1$
	private static final String MATCHER_CLASS = "org.hamcrest.Matcher"; //$NON-NLS-1$
	private static final String ORG_JUNIT_ASSERT_TRUE = "org.junit.Assert.assertTrue"; //$NON-NLS-1$
	private static final String MATCHER_ASSERT_THAT = "org.hamcrest.MatcherAssert.assertThat"; //$NON-NLS-1$
	private static final String JUNIT5_TEST_ANNOTATION = "org.junit.jupiter.api.Test"; //$NON-NLS-1$
	private static final String ASSERT_THROWS_METHOD = "assertThrows"; //$NON-NLS-1$
	private static final String JUNIT4_TEST_ANNOTATION = "org.junit.Test"; //$NON-NLS-1$
	private static final String EXCEPTION_VARIABLE = "exception"; //$NON-NLS-1$

	/**
	 * Supplies the static import added in visit(CompilationUnit) and the qualifier that
	 * importedQualifier may put on the assertThrows call.
	 */
	private String assertionClassName;
	/**
	 * Tracks the names already in use. The rewrite enters the test method's body just before
	 * picking the exception variable name, and the endVisit methods close each unit, type and
	 * body.
	 */
	private IdentifierScope identifierScope = new IdentifierScope();

	public AssertThrowsRefactoring(String assertionClassName) {
		this.assertionClassName = assertionClassName;
	}

	@Override
	public boolean visit(CompilationUnit node) {
		// The static imports are added only when the superclass accepts the compilation unit.
		boolean visit = super.visit(node);
		if (visit) {
			addStaticImport(node, assertionClassName + '.' + ASSERT_THROWS_METHOD);
			addStaticImport(node, ORG_JUNIT_ASSERT_TRUE);
			addStaticImport(node, MATCHER_ASSERT_THAT);
		}
		return visit;
	}

	/**
	 * Returns false after a rewrite or a rejection, so the children of the method are not visited.
	 * It returns true only when the expected exception type cannot be resolved.
	 */
	public boolean visit(MethodDeclaration methodDeclaration) {

		// Exactly one marker annotation, which must be the JUnit 4 or Jupiter @Test.
		if (!hasOnlyTestAnnotation(methodDeclaration)) {
			return false;
		}
		/*
		 * The expect invocation (just an example - the throwing statement is
		 * then wrapped inside the lambda of an assertThrows expression):
		 * 
		 * expectedException.expect(Exception.class);
		 */
		ExpectedExceptionVisitor expectExceptionVisitor = new ExpectedExceptionVisitor();
		if (!matchesSingleThrowingCall(methodDeclaration, expectExceptionVisitor)) {
			return false;
		}

		// matchesSingleThrowingCall has already ensured exactly one expect argument, so get(0)
		// cannot fail.
		ITypeBinding expectedExceptionType = getExpectedExceptionType(
				expectExceptionVisitor.getExpectArguments()
					.get(0))
			.orElse(null);
		if (expectedExceptionType == null) {
			return true;
		}
		/*
		 * The invocation that should be wrapped in a lambda expression:
		 * 
		 * method.call("abc");
		 */
		ThrowingNodeCollector collector = new ThrowingNodeCollector(expectedExceptionType);
		// Exactly one collected node is guaranteed after this check, so get(0) below cannot fail.
		if (!collectSingleStatement(methodDeclaration, collector)) {
			return false;
		}
		ASTNode invocation = collector.getCollectedNodes()
			.get(0);

		/*
		 * The method must not contain any unsafe invocation.
		 */
		if (containsUnsafeStatement(invocation)) {
			return false;
		}

		/*
		 * The expected exception and the placed method call must be the last
		 * statements.
		 */
		if (!isLastStatement(methodDeclaration, invocation)) {
			return false;
		}
		rewriteToAssertThrows(methodDeclaration, expectedExceptionType, invocation, expectExceptionVisitor);
		return false;
	}

	@Override
	public void endVisit(CompilationUnit node) {
		identifierScope.clearCompilationUnitScope(node);
		super.endVisit(node);
	}

	@SuppressWarnings("nls")
	@Override
	public void endVisit(TypeDeclaration node) {
		identifierScope.clearTypeScope(node);
	}

	@SuppressWarnings("nls")
	@Override
	public void endVisit(MethodDeclaration node) {
		identifierScope.clearBodyScope(node);
	}

	@SuppressWarnings("nls")
	@Override
	public void endVisit(FieldDeclaration node) {
		identifierScope.clearBodyScope(node);
	}

	@SuppressWarnings("nls")
	@Override
	public void endVisit(Initializer initializer) {
		identifierScope.clearBodyScope(initializer);
	}

	/**
	 * Rejects methods without a body. Besides the single expect call, the visitor may have found
	 * expectMessage or expectCause calls; any other expect method or unsupported invocation causes
	 * rejection.
	 */
	private boolean matchesSingleThrowingCall(MethodDeclaration methodDeclaration,
			ExpectedExceptionVisitor expectedExceptionVisitor) {
		Block block = methodDeclaration.getBody();
		if (block == null) {
			return false;
		}
		// The visitor keeps its state, and rewriteToAssertThrows reads the invocations and
		// arguments collected here.
		block.accept(expectedExceptionVisitor);

		/*
		 * No other expect methods and no unsupported invocations are allowed.
		 */
		if (expectedExceptionVisitor.hasOtherExpectMethods() || expectedExceptionVisitor.hasUnsupportedInvocations()) {
			return false;
		}

		if (!expectedExceptionVisitor.usesSingleExpectedTarget()) {
			return false;
		}

		/*
		 * The expected behavior is to call the expect method once.
		 */
		List<MethodInvocation> expectInvocations = expectedExceptionVisitor.getExpectInvocations();
		if (expectInvocations.size() != 1) {
			return false;
		}
		ASTNode expectInvocation = expectInvocations.get(0);

		/*
		 * The expect method must be called as an expression of a statement.
		 */
		if (expectInvocation.getLocationInParent() != ExpressionStatement.EXPRESSION_PROPERTY) {
			return false;
		}

		if (expectedExceptionVisitor.getExpectArguments()
			.size() != 1) {
			return false;
		}
		return expectedExceptionVisitor.isCauseMatcherThrowable();
	}

	/**
	 * The body is non-null here because matchesSingleThrowingCall already rejected methods without
	 * one.
	 */
	private boolean collectSingleStatement(MethodDeclaration methodDeclaration, ThrowingNodeCollector collector) {
		methodDeclaration.getBody()
			.accept(collector);
		List<ASTNode> collectedNodes = collector.getCollectedNodes();

		if (collectedNodes.size() != 1) {
			return false;
		}
		ASTNode collectedNode = collectedNodes.get(0);
		// The parent of the node is replaced later, so it must be either an expression statement
		// or a throw statement.
		if (collectedNode.getLocationInParent() != ExpressionStatement.EXPRESSION_PROPERTY &&
				collectedNode.getLocationInParent() != ThrowStatement.EXPRESSION_PROPERTY) {
			return false;
		}
		return true;
	}

	private boolean hasOnlyTestAnnotation(MethodDeclaration methodDeclaration) {
		// Only marker annotations are counted, so annotations with values, such as @Test(expected
		// = ...), are ignored.
		List<MarkerAnnotation> testAnnotations = NodeUtils.convertToTypedList(methodDeclaration.modifiers(),
				MarkerAnnotation.class);
		if (testAnnotations.size() != 1) {
			return false;
		}
		MarkerAnnotation testAnnotation = testAnnotations.get(0);
		return AnnotationMatcher.isContentOfTypes(testAnnotation.getTypeName()
			.resolveTypeBinding(), Arrays.asList(JUNIT5_TEST_ANNOTATION, JUNIT4_TEST_ANNOTATION));
	}

	/**
	 * Provides methods targeted to move the body of a method into a lambda
	 * expression.
	 * 
	 * @param methodDeclaration
	 *            The method which body should be moved
	 * @param expectedExceptionType
	 *            The given exception key in the expect method call
	 * @param thrownInvocation
	 *            The invocation which will cause the exception
	 * @param expectExceptionVisitor
	 *            The visitor for the {@literal @}Rule ExpectedException the
	 *            exception info
	 */
	private void rewriteToAssertThrows(MethodDeclaration methodDeclaration, ITypeBinding expectedExceptionType,
			ASTNode thrownInvocation,
			ExpectedExceptionVisitor expectExceptionVisitor) {

		// Message arguments are split by type. An argument that is neither a String nor a Matcher
		// ends up in neither list and produces no assertion.
		List<Expression> expectMessageStringArguments = expectExceptionVisitor
			.getExpectMessageArguments(expression -> expectExceptionVisitor.hasExpressionType(expression,
					String.class.getName()));
		List<Expression> expectMessageMatcherArguments = expectExceptionVisitor
			.getExpectMessageArguments(expression -> expectExceptionVisitor.hasExpressionType(expression, MATCHER_CLASS));

		List<Expression> expectedCauseArguments = expectExceptionVisitor.getExpectCauseArguments();

		MethodInvocation expectInvocation = expectExceptionVisitor.getExpectInvocations()
			.get(0);

		Expression expressionFirstArgument = expectExceptionVisitor.getExpectArguments()
			.get(0);

		AST ast = methodDeclaration.getAST();

		// When a qualifier is returned, the call is qualified with it. Otherwise the bare name
		// depends on the static import of assertionClassName.
		Optional<Name> importedQualifier = importedQualifier(assertionClassName + '.' + ASSERT_THROWS_METHOD, methodDeclaration);

		/*
		 * Set the method name.
		 */
		MethodInvocation assertThrowsInvocation = ast.newMethodInvocation();
		assertThrowsInvocation.setName(ast.newSimpleName(ASSERT_THROWS_METHOD));
		importedQualifier.ifPresent(assertThrowsInvocation::setExpression);

		/*
		 * Set the expected exception in the Assertions.assertThrows
		 * implementation.
		 */
		Expression expectedExceptionTypeExpression = (Expression) astRewrite.createCopyTarget(expressionFirstArgument);

		/*
		 * Create lambda expression.
		 */
		LambdaExpression lambdaExpression = ast.newLambdaExpression();

		lambdaExpression.setBody(toLambdaBody(thrownInvocation));

		/*
		 * Add the arguments to the assertion invocation.
		 */
		List<Object> assertThrowsArguments = assertThrowsInvocation.arguments();
		// The order follows assertThrows(expectedType, executable): the exception class first,
		// then the lambda.
		assertThrowsArguments.add(expectedExceptionTypeExpression);
		assertThrowsArguments.add(lambdaExpression);

		removeThrownException(methodDeclaration, expectedExceptionType);

		/*
		 * In order to avoid too many nested statements, the following logic is
		 * applied:
		 * 
		 * - If no custom messages are given nor matchers, return the new
		 * assertThrowsInvocation as a new statement.
		 * 
		 * - If any message matchers or causes are given, store the
		 * assertThrowsInvocation as the initialiser of a created exception
		 * variable declaration. Each message, matcher and cause will result in
		 * an additional assertion statement.
		 */
		if (expectMessageStringArguments.isEmpty() && expectMessageMatcherArguments.isEmpty()
				&& expectedCauseArguments.isEmpty()) {
			/*
			 * No matchers and no call to getMessage, getCause etc.:
			 */

			/*
			 * Use the new implementation instead:
			 */
			ExpressionStatement newAssertThrowsStatement = ast.newExpressionStatement(assertThrowsInvocation);

			// Because of collectSingleStatement, this parent is an expression or throw statement.
			ASTNode oldStatement = thrownInvocation.getParent();
			/*
			 * Replace the old statement by the assertThrows statement.
			 */
			astRewrite.replace(oldStatement, newAssertThrowsStatement, null);

			/*
			 * Remove the expect line:
			 */
			astRewrite.remove(expectInvocation.getParent(), null);

			visitNode(thrownInvocation);
			onRewrite();
		} else {
			/*
			 * There are some non-trivial (means that getters are called)
			 * assertions pending: Create a temporary variable, set the result
			 * of assertThrows to it and explicitly move this variable to any
			 * other statement:
			 * 
			 * This is the equivalent of the old statement:
			 * 
			 * Exception exception;
			 */
			VariableDeclarationFragment exceptionFragment = ast.newVariableDeclarationFragment();

			/*
			 * Put the assert throws statement as the initialiser:
			 * 
			 * exception = Assertions.assertThrows(Exception.class,
			 * () -> {throwing="yes";});
			 */
			exceptionFragment.setInitializer(assertThrowsInvocation);

			/*
			 * Create a name for the declared exception:
			 */
			identifierScope.storeIdentifiers(methodDeclaration);

			// Gives "exception", or else the first free "exceptionN", checked against the names in
			// this method's body.
			String variableName = createExceptionVariableName();
			exceptionFragment.setName(ast.newSimpleName(variableName));
			VariableDeclarationStatement newVariableDeclarationStatement = ast
				.newVariableDeclarationStatement(exceptionFragment);
			// The import is added so that createTypeName can return a short name for the
			// declared type.
			addImport(getCompilationUnit(), expectedExceptionType.getQualifiedName());
			newVariableDeclarationStatement
				.setType(ast.newSimpleType(createTypeName(expectedExceptionType.getQualifiedName(), methodDeclaration)));

			/*
			 * Move the created variable declaration to where the invocation
			 * used to be:
			 * 
			 * Exception e;
			 */
			ASTNode oldStatement = thrownInvocation.getParent();
			// The declaration takes the place of the throwing statement, so the code around it
			// keeps its order.
			astRewrite.replace(oldStatement, newVariableDeclarationStatement, null);

			/*
			 * Remove the expect line:
			 */
			astRewrite.remove(expectInvocation.getParent(), null);

			// Order of the appended assertions: message substrings first, then message matchers,
			// then cause matchers. Each call to insertLast puts its assertion after the previous
			// ones.
			addContainsAssertions(methodDeclaration, expectMessageStringArguments, variableName);

			addAssertThatAssertions(methodDeclaration, expectMessageMatcherArguments, variableName, GET_MESSAGE_METHOD);

			addAssertThatAssertions(methodDeclaration, expectedCauseArguments, variableName, "getCause"); //$NON-NLS-1$

			visitNode(thrownInvocation);
			onRewrite();
		}
	}

	/**
	 * Turns each String message argument into assertTrue(exception.getMessage().contains(arg)) and
	 * removes the statement that held the argument. For example, "boom" becomes
	 * assertTrue(exception.getMessage().contains("boom")).
	 */
	@SuppressWarnings("unchecked")
	private void addContainsAssertions(MethodDeclaration methodDeclaration, List<Expression> expectMessageArguments,
			String variableName) {
		AST ast = methodDeclaration.getAST();
		Block body = methodDeclaration.getBody();
		ListRewrite statementsRewrite = astRewrite.getListRewrite(body, Block.STATEMENTS_PROPERTY);

		for (Expression argument : expectMessageArguments) {
			MethodInvocation assertTrueInvocation = ast.newMethodInvocation();
			// The qualifier is recomputed for every argument. When none is returned, the bare
			// assertTrue depends on the static import of org.junit.Assert.assertTrue.
			Optional<Name> assertTrueQualifier = importedQualifier(ORG_JUNIT_ASSERT_TRUE, methodDeclaration);
			assertTrueQualifier.ifPresent(assertTrueInvocation::setExpression);
			assertTrueInvocation.setName(ast.newSimpleName(ASSERT_TRUE_METHOD));

			MethodInvocation exceptionGetMessage = ast.newMethodInvocation();
			exceptionGetMessage.setName(ast.newSimpleName(GET_MESSAGE_METHOD));
			exceptionGetMessage.setExpression(ast.newSimpleName(variableName));

			MethodInvocation assertionExpression = ast.newMethodInvocation();
			assertionExpression.setName(ast.newSimpleName("contains"));
			assertionExpression.setExpression(exceptionGetMessage);
			assertionExpression.arguments()
				.add(astRewrite.createCopyTarget(argument));

			assertTrueInvocation.arguments()
				.add(assertionExpression);

			ExpressionStatement newAssertionStatement = ast.newExpressionStatement(assertTrueInvocation);
			statementsRewrite.insertLast(newAssertionStatement, null);

			/*
			 * For the given argument, find the encapsulating statement and
			 * remove it.
			 */
			ASTNode statement = NodeUtils.getSpecificAncestor(argument, Statement.class);
			astRewrite.remove(statement, null);
		}
	}

	/**
	 * Produces assertThat(variable.variableMethod(), matcher) for each argument. For example, with
	 * variableMethod "getCause", the argument m becomes assertThat(exception.getCause(), m).
	 */
	@SuppressWarnings("unchecked")
	private void addAssertThatAssertions(MethodDeclaration methodDeclaration, List<Expression> expectMessageArguments,
			String variableName, String variableMethod) {
		AST ast = methodDeclaration.getAST();
		Block body = methodDeclaration.getBody();
		ListRewrite statementsRewrite = astRewrite.getListRewrite(body, Block.STATEMENTS_PROPERTY);

		for (Expression argument : expectMessageArguments) {
			MethodInvocation assertThatInvocation = ast.newMethodInvocation();
			Optional<Name> assertThatQualifier = importedQualifier(MATCHER_ASSERT_THAT, methodDeclaration);
			assertThatQualifier.ifPresent(assertThatInvocation::setExpression);
			assertThatInvocation.setName(ast.newSimpleName("assertThat")); //$NON-NLS-1$

			MethodInvocation exceptionGetter = ast.newMethodInvocation();
			// The method called is whatever variableMethod holds, such as getMessage or getCause.
			exceptionGetter.setName(ast.newSimpleName(variableMethod));
			exceptionGetter.setExpression(ast.newSimpleName(variableName));

			assertThatInvocation.arguments()
				.add(exceptionGetter);

			assertThatInvocation.arguments()
				.add(astRewrite.createCopyTarget(argument));

			ExpressionStatement newAssertionStatement = ast.newExpressionStatement(assertThatInvocation);
			statementsRewrite.insertLast(newAssertionStatement, null);

			/*
			 * For the given argument, find the encapsulating statement and
			 * remove it.
			 */
			ASTNode statement = NodeUtils.getSpecificAncestor(argument, Statement.class);
			astRewrite.remove(statement, null);
		}
	}

	private String createExceptionVariableName() {
		String newVariableName = EXCEPTION_VARIABLE;
		// Example: if "exception" and "exception1" are taken, the result is "exception2".
		for (int i = 1; identifierScope.isInScope(newVariableName); i++) {
			newVariableName = EXCEPTION_VARIABLE + i;
		}
		return newVariableName;
	}

	@SuppressWarnings("javadoc")
	protected void setAssertionClassName(String assertionClassName) {
		this.assertionClassName = assertionClassName;
	}
}
