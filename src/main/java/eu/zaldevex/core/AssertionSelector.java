/*
 * Turns an assertTrue or assertFalse call from the JUnit 4 Assert class or the Jupiter Assertions
 * class into a more specific assertion, so that assertTrue(a.equals(b)) becomes assertEquals(a,
 * b). findReplacement checks the call, buildReplacement strips '!' and parentheses from the
 * condition, and either replaceInfixComparison handles == and != or replaceEqualsCall handles an
 * equals call. newReplacement then wraps the chosen assertion name and the rebuilt arguments. The
 * negation flag is combined with XOR at each step, and any condition that does not fit gives an
 * empty Optional.
 */
package eu.zaldevex.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.InfixExpression;
import org.eclipse.jdt.core.dom.InfixExpression.Operator;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.Modifier;

import eu.zaldevex.rules.api.NodeUtils;
import eu.zaldevex.rules.api.AnnotationMatcher;

/**
 *
 * Encapsulates logic for selection of which assertion to use. The previous
 * assertion has to be passed as a parameter.
 *
 */
public class AssertionSelector {
	/**
	 * When either side of == or != has one of these types, replaceInfixComparison gives no
	 * replacement.
	 */
	private static final List<String> FLOATING_TYPES = Collections.unmodifiableList(Arrays
		.asList("float", "double")); //$NON-NLS-1$ //$NON-NLS-2$
	static final String JUNIT5_ASSERTIONS_CLASS = "org.junit.jupiter.api.Assertions"; //$NON-NLS-1$
	static final String JUNIT4_ASSERT_CLASS = "org.junit.Assert"; //$NON-NLS-1$
	static final String ASSERT_SAME = "assertSame"; //$NON-NLS-1$
	static final String ASSERT_NOT_SAME = "assertNotSame"; //$NON-NLS-1$
	static final String ASSERT_NULL = "assertNull"; //$NON-NLS-1$
	static final String ASSERT_NOT_NULL = "assertNotNull"; //$NON-NLS-1$
	static final String ASSERT_EQUALS = "assertEquals"; //$NON-NLS-1$
	static final String ASSERT_NOT_EQUALS = "assertNotEquals"; //$NON-NLS-1$
	static final String ASSERT_TRUE = "assertTrue"; //$NON-NLS-1$
	static final String ASSERT_FALSE = "assertFalse"; //$NON-NLS-1$

	/**
	 * Finds a new implementation which replaces a
	 * {@code MethodInvocation} node, a possible empty {@code Optional} is
	 * returned.
	 * 
	 * @param node The {@code MethodInvocation} of the old implementation
	 * @return The {@code Optional} of the new implementation
	 */
	Optional<AssertionReplacement> findReplacement(MethodInvocation node) {
		IMethodBinding methodBinding = node.resolveMethodBinding();
		// An unresolved binding leaves nothing to check the name or declaring class against.
		if (methodBinding == null) {
			return Optional.empty();
		}
		String methodName = methodBinding.getName();
		if (!methodName.equals(ASSERT_TRUE) && !methodName.equals(ASSERT_FALSE)) {
			return Optional.empty();
		}
		// The negation starts as true for assertFalse and may be flipped later by '!' or by !=.
		boolean negateCondition = methodName.equals(ASSERT_FALSE);
		ITypeBinding declaringClass = methodBinding.getDeclaringClass();
		List<String> allowedClasses = Arrays.asList(JUNIT4_ASSERT_CLASS, JUNIT5_ASSERTIONS_CLASS);
		if (!AnnotationMatcher.isContentOfTypes(declaringClass, allowedClasses)) {
			return Optional.empty();
		}
		// This flag decides where the message argument is read from and where it is put back.
		boolean isJupiterAssertions = AnnotationMatcher.isContentOfType(declaringClass, JUNIT5_ASSERTIONS_CLASS);
		List<Expression> arguments = NodeUtils.convertToTypedList(node.arguments(), Expression.class);
		return buildReplacement(arguments, negateCondition, isJupiterAssertions);
	}

	private Optional<AssertionReplacement> buildReplacement(List<Expression> arguments, boolean negateCondition,
			boolean isJupiter) {
		Expression expression1;
		// A single argument is the condition itself. With two arguments, JUnit 4 puts the message
		// first, as in assertTrue("m", cond), and Jupiter puts it last. Any other argument count
		// gives no replacement.
		if (arguments.size() == 1) {
			expression1 = arguments.get(0);
		} else if (arguments.size() == 2) {
			if (isJupiter) {
				expression1 = arguments.get(0);
			} else {
				expression1 = arguments.get(1);
			}
		} else {
			return Optional.empty();
		}
		NegationUnwrapper negationUnwrapper = new NegationUnwrapper(expression1);
		// For example, assertFalse(!(a.equals(b))) gives true ^ true = false, so it becomes
		// assertEquals.
		negateCondition = negateCondition ^ negationUnwrapper.isNegated();
		Expression expression2 = negationUnwrapper.getExpression();
		int type2 = expression2.getNodeType();
		
		if (type2 == ASTNode.INFIX_EXPRESSION) {
			return replaceInfixComparison((InfixExpression) expression2, arguments, isJupiter, negateCondition);
		}

		if (type2 == ASTNode.METHOD_INVOCATION) {
			MethodInvocation methodInvocation = (MethodInvocation) expression2;
			return replaceEqualsCall(methodInvocation, arguments, isJupiter, negateCondition);
		}
		// Conditions that are neither an infix expression nor a method invocation, such as a plain
		// boolean variable, are left unchanged.
		return Optional.empty();
	}

	private Optional<AssertionReplacement> replaceEqualsCall(MethodInvocation methodInvocation,
			List<Expression> arguments, boolean isJupiter, boolean negateCondition) {
		List<Expression> equalsArguments = getEqualsOperands(methodInvocation);
		if (equalsArguments.size() != 2) {
			return Optional.empty();
		}

		// Only for JUnit 4, an equals call whose two operands differ in being primitive, such as
		// obj.equals(5), gives no replacement.
		if (!isJupiter) {
			Expression equalsArg0 = equalsArguments.get(0);
			Expression equalsArg1 = equalsArguments.get(1);
			if (hasPrimitiveMismatch(equalsArg0, equalsArg1)) {
				return Optional.empty();
			}
		}
		
		String assertionName = selectEqualsAssertion(negateCondition, equalsArguments);
		return Optional.of(newReplacement(arguments, equalsArguments, assertionName, isJupiter));
	}

	private String selectEqualsAssertion(boolean negateCondition, List<Expression> equalsArguments) {
		List<ITypeBinding> types = equalsArguments.stream()
			.map(Expression::resolveTypeBinding)
			.collect(Collectors.toList());
		// Equals on arrays is Object.equals, which compares identity, so two array operands map to
		// assertSame or assertNotSame rather than assertEquals.
		if (types.stream()
			.allMatch(ITypeBinding::isArray)) {
			return negateCondition ? ASSERT_NOT_SAME : ASSERT_SAME;
		} else {
			return negateCondition ? ASSERT_NOT_EQUALS : ASSERT_EQUALS;
		}
	}

	private AssertionReplacement newReplacement(List<Expression> arguments, List<Expression> equalsArguments,
			String assertionName, boolean isJupiter) {
		List<Expression> replacementArguments = argumentsFor(equalsArguments, arguments, isJupiter);
		String newClassName = isJupiter ? JUNIT5_ASSERTIONS_CLASS : JUNIT4_ASSERT_CLASS;
		return new AssertionReplacement(newClassName, assertionName, replacementArguments);
	}

	/**
	 * Returns the receiver and the argument of a non-static equals call with a receiver and
	 * exactly one argument, in the order needsSwap picks. It returns an empty list for anything
	 * else, which replaceEqualsCall rejects through its size check.
	 */
	private List<Expression> getEqualsOperands(MethodInvocation node) {
		IMethodBinding methodBinding = node.resolveMethodBinding();
		if (methodBinding == null) {
			return Collections.emptyList();
		}
		String name = methodBinding.getName();
		if (!"equals".equals(name)) { //$NON-NLS-1$
			return Collections.emptyList();
		}
		Expression expression1 = node.getExpression();
		if (expression1 == null) {
			return Collections.emptyList();
		}
		Expression expression2 = NodeUtils.findSingleArgument(node).orElse(null);
		if (expression2 == null) {
			return Collections.emptyList();
		}

		int modifiers = methodBinding.getModifiers();
		if (Modifier.isStatic(modifiers)) {
			return Collections.emptyList();
		}
		// When needsSwap holds, the operands are swapped before they become assertion arguments.
		if (ExpressionComparator.needsSwap(expression1, expression2)) {
			return Arrays.asList(expression2, expression1);
		} else {
			return Arrays.asList(expression1, expression2);
		}
	}

	private Optional<AssertionReplacement> replaceInfixComparison(InfixExpression infixExpression,
			List<Expression> arguments, boolean isJupiterAssertions, boolean negateCondition) {
		Operator operator = infixExpression.getOperator();
		if (operator != Operator.EQUALS && operator != Operator.NOT_EQUALS) {
			return Optional.empty();
		}

		// For example, assertFalse(a != b) gives true ^ true = false, so the result is assertSame,
		// or assertEquals for primitives.
		negateCondition ^= operator == Operator.NOT_EQUALS;

		Expression leftOperand = infixExpression.getLeftOperand();
		Expression rightOperand = infixExpression.getRightOperand();

		List<Expression> expectedArguments;
		// The swap only reorders the operands. The null-literal check below still reads the
		// unswapped left and right operands.
		if (ExpressionComparator.needsSwap(leftOperand, rightOperand)) {
			expectedArguments = Arrays.asList(rightOperand, leftOperand);
		} else {
			expectedArguments = Arrays.asList(leftOperand, rightOperand);
		}
		List<ITypeBinding> operandTypes = expectedArguments.stream()
			.map(Expression::resolveTypeBinding)
			.collect(Collectors.toList());

		boolean primitive = operandTypes.stream()
			.allMatch(ITypeBinding::isPrimitive);
		
		// Exact == on float or double is not turned into assertEquals. Any such operand ends the
		// search.
		if (operandTypes.stream()
			.anyMatch(typeBinding -> AnnotationMatcher.isContentOfTypes(typeBinding, FLOATING_TYPES))) {
			return Optional.empty();
		}

		// A comparison that mixes primitive and reference operands, and so relies on unboxing,
		// gives no replacement.
		if (!primitive
				&& operandTypes.stream()
					.anyMatch(ITypeBinding::isPrimitive)) {
			return Optional.empty();
		}

		boolean nullCheck;
		// A null literal is dropped and only the other operand is kept, so assertTrue(x == null)
		// becomes assertNull(x).
		if (leftOperand.getNodeType() == ASTNode.NULL_LITERAL) {
			nullCheck = true;
			expectedArguments = Arrays.asList(rightOperand);
		} else if (rightOperand.getNodeType() == ASTNode.NULL_LITERAL) {
			nullCheck = true;
			expectedArguments = Arrays.asList(leftOperand);
		} else {
			nullCheck = false;
		}

		// The rest of this method builds the replacement from the chosen name and the possibly
		// shortened operand list.
		String assertionName = selectNullOrSameAssertion(primitive, nullCheck, negateCondition);

		return Optional.of(newReplacement(arguments, expectedArguments, assertionName, isJupiterAssertions));
	}

	private boolean hasPrimitiveMismatch(Expression equalsArgument0, Expression equalsArgument1) {
		boolean arg0Primitive = equalsArgument0.resolveTypeBinding()
			.isPrimitive();
		boolean arg1Primitive = equalsArgument1.resolveTypeBinding()
			.isPrimitive();
		return (arg0Primitive ^ arg1Primitive);
	}

	private List<Expression> argumentsFor(List<Expression> expectedArguments, List<Expression> arguments,
			boolean isJupiterAssertions) {
		final Expression argument;
		// The message is the argument that is not the condition: index 1 for Jupiter and index 0
		// for JUnit 4. A single-argument call has no message.
		if (arguments.size() > 1) {
			if (isJupiterAssertions) {
				argument = arguments.get(1);
			} else {
				argument = arguments.get(0);
			}
		} else {
			argument = null;
		}

		List<Expression> replacementArguments = new ArrayList<>();

		// The message keeps the position its framework expects. For example, JUnit 4
		// assertTrue("m", a == b) gives ["m", a, b], and Jupiter assertTrue(a == b, "m") gives [a,
		// b, "m"].
		if (isJupiterAssertions) {
			replacementArguments.addAll(expectedArguments);
			if (argument != null) {
				replacementArguments.add(argument);
			}
		} else {
			if (argument != null) {
				replacementArguments.add(argument);
			}
			replacementArguments.addAll(expectedArguments);
		}
		return replacementArguments;
	}

	private String selectNullOrSameAssertion(boolean primitive, boolean nullCheck, boolean negateCondition) {
		// Primitives compared with == are value comparisons, so assertEquals is used. This check
		// comes first, so a primitive comparison never reaches the null or same branches.
		if (primitive) {
			return negateCondition ? ASSERT_NOT_EQUALS : ASSERT_EQUALS;
		}

		if (nullCheck) {
			// Only non-primitive comparisons against a null literal reach here, and they keep a
			// single operand.
			return negateCondition ? ASSERT_NOT_NULL : ASSERT_NULL;
		}
		return negateCondition ? ASSERT_NOT_SAME : ASSERT_SAME;
	}
}
