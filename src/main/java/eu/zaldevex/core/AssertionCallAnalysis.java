/*
 * Analyzes one assertion or assumption call to decide how it can be rewritten: the name to use, a
 * leading String argument, the expected-exception type for assertThrows, and a varargs converter
 * for assumeNotNull. A caller runs one of analyze, analyzeArguments or analyzeAssume, which fill
 * the mutable fields that the getters later read. Before any of them runs, the getters return
 * empty values and isApplicable is false. A false return from an analyze method means the call
 * cannot be handled. isApplicable reports a separate condition that depends on which analyze
 * method ran.
 */
package eu.zaldevex.core;

import java.util.List;
import java.util.Optional;

import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.Type;

import eu.zaldevex.rules.api.AnnotationMatcher;

class AssertionCallAnalysis {
	private static final String ASSUME_THAT = "assumeThat"; //$NON-NLS-1$
	/**
	 * Fully qualified name compared against parameter types to detect a String parameter.
	 */
	private static final String STRING_CLASS_NAME = java.lang.String.class.getName();

	private final MethodInvocation invocation;
	private final IMethodBinding methodBinding;
	private final List<Expression> arguments;
	private final String methodName;

	/**
	 * Set only for assertEquals on Object arrays or by analyzeAssume; otherwise getEffectiveName
	 * falls back to methodName.
	 */
	private String replacementName;
	private Expression firstArgument;
	private Type exceptionType;
	private VarargsArgumentAnalyzer converter;
	private boolean applicable;

	AssertionCallAnalysis(MethodInvocation invocation, IMethodBinding methodBinding, List<Expression> arguments) {
		this.invocation = invocation;
		this.methodBinding = methodBinding;
		this.arguments = arguments;
		this.methodName = methodBinding.getName();
	}

	boolean analyze() {
		// For assertThrows the last argument must be resolvable, or the whole analysis fails. A
		// literal last argument succeeds with no type, so exceptionType stays null.
		if ("assertThrows".equals(methodName)) { //$NON-NLS-1$
			ExpectedTypeResolver resolver = new ExpectedTypeResolver();
			if (!resolver.resolveExpectedType(arguments)) {
				return false;
			}

			this.exceptionType = resolver.getType().orElse(null);
		}
		// Types come from the generic method declaration rather than the parameterized binding of
		// this call.
		ITypeBinding[] parameterTypes = methodBinding.getMethodDeclaration().getParameterTypes();
		// Example: assertEquals(String, Object[], Object[]) gets the name assertArrayEquals, while
		// assertEquals(Object, Object) keeps its name.
		if (isArrayEquals(methodName, parameterTypes)) {
			replacementName = "assertArrayEquals";//$NON-NLS-1$
		}
		this.firstArgument = findFirstArgument(arguments, parameterTypes).orElse(null);
		// Applicable only when a leading String argument was found.
		this.applicable = firstArgument != null;
		return true;
	}

	/**
	 * Runs the same leading-argument check as analyze, without renaming or exception-type
	 * resolution.
	 */
	boolean analyzeArguments() {
		ITypeBinding[] parameterTypes = methodBinding.getMethodDeclaration().getParameterTypes();
		this.firstArgument = findFirstArgument(arguments, parameterTypes).orElse(null);
		this.applicable = firstArgument != null;
		return true;
	}

	boolean analyzeAssume() {
		// Every assumption gets assumeThat as its effective name, and a call already named
		// assumeThat is marked not applicable.
		this.replacementName = ASSUME_THAT;
		this.applicable = !ASSUME_THAT.equals(methodName);

		// Only assumeNotNull needs varargs conversion; every other assumption succeeds at once.
		if (!"assumeNotNull".equals(methodName)) { //$NON-NLS-1$
			return true;
		}

		this.converter = new VarargsArgumentAnalyzer();
		// The converter stays stored even when its analysis returns false, so getConverter and
		// getParts still see it.
		return converter.analyzeArguments(invocation, arguments);
	}

	/**
	 * Yields the first argument only when the declaration has parameters, the call passes at least
	 * two arguments, and the first parameter is a String. Example: assertTrue("msg", flag) yields
	 * "msg", while assertTrue(flag) yields empty.
	 */
	private static Optional<Expression> findFirstArgument(List<Expression> arguments, ITypeBinding[] parameterTypes) {
		if (parameterTypes.length == 0) {
			return Optional.empty();
		}

		if (arguments.size() < 2) {
			return Optional.empty();
		}

		if (AnnotationMatcher.isContentOfType(parameterTypes[0], STRING_CLASS_NAME)) {
			return Optional.of(arguments.get(0));
		}

		return Optional.empty();
	}

	/**
	 * Matches only assertEquals overloads whose compared parameters are both Object[], with an
	 * optional leading String.
	 */
	private static boolean isArrayEquals(String methodName, ITypeBinding[] parameterTypes) {
		if (!methodName.equals("assertEquals")) {//$NON-NLS-1$
			return false;
		}
		if (parameterTypes.length == 2) {
			if (isObjectArray(parameterTypes[0]) && isObjectArray(parameterTypes[1])) {
				return true;
			}
		} else if (parameterTypes.length == 3) {
			if (AnnotationMatcher.isContentOfType(parameterTypes[0], STRING_CLASS_NAME)
					&& isObjectArray(parameterTypes[1]) && isObjectArray(parameterTypes[2])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True only for one-dimensional arrays of java.lang.Object; String[] and Object[][] both give
	 * false.
	 */
	private static boolean isObjectArray(ITypeBinding typeBinding) {
		if (typeBinding.isArray() && typeBinding.getDimensions() == 1) {
			return AnnotationMatcher.isContentOfType(typeBinding.getComponentType(), "java.lang.Object"); //$NON-NLS-1$
		}
		return false;
	}

	MethodInvocation getInvocation() {
		return invocation;
	}

	List<Expression> getArguments() {
		return arguments;
	}

	String getMethodName() {
		return methodName;
	}

	String getEffectiveName() {
		return this.replacementName != null ? this.replacementName : this.methodName;
	}

	Optional<Type> getExceptionType() {
		return Optional.ofNullable(exceptionType);
	}

	Optional<Expression> getFirstArgument() {
		return Optional.ofNullable(firstArgument);
	}

	Optional<VarargsArgumentAnalyzer> getConverter() {
		return Optional.ofNullable(converter);
	}

	/**
	 * Empty when there is no converter or the converter has no pending invocation.
	 */
	Optional<ExpressionParts> getParts() {
		return Optional.ofNullable(converter)
			.flatMap(VarargsArgumentAnalyzer::getPendingInvocation);
	}

	public boolean isApplicable() {
		return applicable;
	}
}
