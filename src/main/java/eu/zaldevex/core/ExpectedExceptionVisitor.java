/*
 * Collects, while walking a tree, calls declared on ExpectedException or TestRule and sorts them
 * so a caller can judge whether they can be converted. Calls whose receiver is a simple name bound
 * to a field, or a field access, go to expectInvocations with the receiver's name recorded; calls
 * with no receiver or another receiver go to otherInvocations. The query methods then filter
 * expectInvocations by method name (expect, expectMessage, expectCause) or check that only one
 * target name and only those names occur. They are meaningful only after the visitor has run, and
 * the lists only grow.
 */
package eu.zaldevex.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.FieldAccess;
import org.eclipse.jdt.core.dom.IBinding;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.SimpleName;

import eu.zaldevex.rules.api.AnnotationMatcher;
import eu.zaldevex.rules.api.NodeUtils;

public class ExpectedExceptionVisitor extends ASTVisitor {

	private static final String EXPECT_METHOD = "expect"; //$NON-NLS-1$
	private static final String EXPECT_CAUSE_METHOD = "expectCause"; //$NON-NLS-1$
	private static final String EXPECT_MESSAGE_METHOD = "expectMessage"; //$NON-NLS-1$
	private static final String EXPECTED_EXCEPTION_CLASS = "org.junit.rules.ExpectedException"; //$NON-NLS-1$
	private static final String TEST_RULE_CLASS = "org.junit.rules.TestRule"; //$NON-NLS-1$
	private static final String MATCHER_CLASS = "org.hamcrest.Matcher"; //$NON-NLS-1$

	/**
	 * Calls on a field receiver of the rule types, in visit order; every expect query reads from
	 * this list.
	 */
	private List<MethodInvocation> expectInvocations = new ArrayList<>();
	/**
	 * Receiver names of checked calls, duplicates included, and also names of locals or
	 * parameters; usesSingleExpectedTarget counts distinct identifiers.
	 */
	private List<SimpleName> expectNames = new ArrayList<>();
	/**
	 * Rule-type calls not made on a field; any entry makes hasUnsupportedInvocations true.
	 */
	private List<MethodInvocation> otherInvocations = new ArrayList<>();

	/**
	 * Always returns true so nested calls, e.g. inside an expect argument, are visited too; calls
	 * with an unresolved binding or declared outside the two rule types are ignored.
	 */
	@SuppressWarnings("nls")
	@Override
	public boolean visit(MethodInvocation methodInvocation) {
		IMethodBinding methodBinding = methodInvocation.resolveMethodBinding();
		if (methodBinding == null) {
			return true;
		}

		if (!AnnotationMatcher
			.isContentOfTypes(methodBinding.getDeclaringClass(),
					Arrays.asList(EXPECTED_EXCEPTION_CLASS, TEST_RULE_CLASS))) {
			return true;
		}

		Expression leftExpression = methodInvocation.getExpression();
		if (leftExpression == null) {
			otherInvocations.add(methodInvocation);
			return true;
		}

		if (!isExpectedExceptionReference(leftExpression)) {
			otherInvocations.add(methodInvocation);
			return true;
		}

		expectInvocations.add(methodInvocation);
		return true;
	}

	/*
	 * Records the referenced name and tells whether the expression refers to a
	 * field.
	 */
	private boolean isExpectedExceptionReference(Expression expression) {
		// Only a simple name bound to a variable, or a field access, can qualify; a simple name is
		// recorded even when it is a local or parameter, which then gives false. A field access,
		// e.g. this.thrown.expect(...), counts as a field without checking its binding.
		if (ASTNode.SIMPLE_NAME == expression.getNodeType()) {
			SimpleName simpleName = (SimpleName) expression;
			IBinding binding = simpleName.resolveBinding();
			if (IBinding.VARIABLE == binding.getKind()) {
				IVariableBinding varBinding = (IVariableBinding) binding;
				expectNames.add(simpleName);
				return varBinding.isField();
			}
		} else if (ASTNode.FIELD_ACCESS == expression.getNodeType()) {
			FieldAccess fieldAccess = (FieldAccess) expression;
			SimpleName fieldName = fieldAccess.getName();
			expectNames.add(fieldName);
			return true;
		}

		return false;
	}

	/**
	 * Flattens the arguments of each plain expect call in order, e.g. expect(A.class) then
	 * expect(m) gives [A.class, m].
	 */
	public List<Expression> getExpectArguments() {
		List<MethodInvocation> expectMethodInvocations = getExpectInvocations();
		List<Expression> expectArguments = new ArrayList<>();
		for (MethodInvocation expectMethodInvocation : expectMethodInvocations) {
			List<Expression> arguments = NodeUtils.convertToTypedList(expectMethodInvocation.arguments(),
					Expression.class);
			for (Expression expectArgument : arguments) {
				expectArguments.add(expectArgument);
			}
		}

		return expectArguments;
	}

	public List<MethodInvocation> getExpectInvocations() {
		return expectInvocations.stream()
			.filter(i -> EXPECT_METHOD.equals(i.getName()
				.getIdentifier()))
			.collect(Collectors.toList());
	}

	/**
	 * The caller's filter narrows expectMessage calls before their arguments are flattened, e.g.
	 * keeping only calls whose argument has a given type via hasExpressionType.
	 */
	public List<Expression> getExpectMessageArguments(Predicate<MethodInvocation> filter) {
		return expectInvocations.stream()
			.filter(i -> EXPECT_MESSAGE_METHOD.equals(i.getName()
				.getIdentifier()))
			.filter(filter)
			.flatMap(i -> NodeUtils.convertToTypedList(i.arguments(), Expression.class).stream())
			.collect(Collectors.toList());
	}

	/**
	 * Resolves the type of the single argument found by findSingleArgument and tests it against
	 * the given name; when there is none, null is passed to the matcher.
	 */
	public boolean hasExpressionType(MethodInvocation methodInvocation, String qualifiedTypeName) {
		return AnnotationMatcher.isContentOfType(NodeUtils.findSingleArgument(methodInvocation)
			.map(Expression::resolveTypeBinding)
			.orElse(null), qualifiedTypeName);
	}

	/**
	 * Only expectCause calls whose argument is a Hamcrest Matcher contribute; other expectCause
	 * calls are left out here, not rejected.
	 */
	public List<Expression> getExpectCauseArguments() {
		return expectInvocations.stream()
			.filter(i -> EXPECT_CAUSE_METHOD.equals(i.getName()
				.getIdentifier()))
			.filter(i -> hasExpressionType(i, MATCHER_CLASS))
			.flatMap(i -> NodeUtils.convertToTypedList(i.arguments(), Expression.class).stream())
			.collect(Collectors.toList());

	}

	/**
	 * True as soon as any field call has a name other than expect, expectCause or expectMessage.
	 */
	public boolean hasOtherExpectMethods() {
		return expectInvocations.stream()
			.map(MethodInvocation::getName)
			.map(SimpleName::getIdentifier)
			.anyMatch(identifier -> !EXPECT_METHOD.equals(identifier)
					&& !EXPECT_CAUSE_METHOD.equals(identifier)
					&& !EXPECT_MESSAGE_METHOD.equals(identifier));
	}

	/**
	 * Compares identifiers only, so this.thrown and thrown count as one target; an empty list also
	 * counts as single.
	 */
	public boolean usesSingleExpectedTarget() {
		long count = expectNames.stream()
			.map(SimpleName::getIdentifier)
			.distinct()
			.count();
		if (count <= 1L) {
			return true;
		}

		return false;
	}

	public boolean hasUnsupportedInvocations() {
		return !otherInvocations.isEmpty();
	}

	@SuppressWarnings("nls")
	public boolean isCauseMatcherThrowable() {
		List<Expression> causeArguments = getExpectCauseArguments();
		for (Expression expression : causeArguments) {
			ITypeBinding typeBinding = expression.resolveTypeBinding();
			if (!typeBinding.isParameterizedType()) {
				continue;
			}
			ITypeBinding[] typeArguments = typeBinding.getTypeArguments();
			if (typeArguments.length != 1) {
				continue;
			}

			ITypeBinding typeArgument = typeArguments[0];
			boolean isThrowableArgument = AnnotationMatcher.isContentOfType(typeArgument, Throwable.class.getName());
			if (typeArgument.isCapture() || !isThrowableArgument) {

				return false;
			}
		}

		return true;
	}

}
