package eu.zaldevex.core;

import java.util.List;

import org.eclipse.jdt.core.dom.Expression;

/**
 * Holder class for result objects of the AssertionSelector class
 *
 */
class AssertionReplacement {
	private final String className;
	private final String methodName;
	/**
	 * Arguments are kept in the final call order: the message first for JUnit 4 and last for
	 * Jupiter.
	 */
	private final List<Expression> arguments;

	/**
	 * Creates a new AssertionReplacement object
	 * 
	 * @param className The assertion class name
	 * @param methodName The assertion method name
	 * @param arguments The new set of arguments for the resulting assertion
	 */
	public AssertionReplacement(String className, String methodName, List<Expression> arguments) {
		this.className = className;
		this.methodName = methodName;
		// The list is stored as given, so later changes made by the caller are visible through
		// getArguments.
		this.arguments = arguments;

	}

	/**
	 * Gets the assertion's class name
	 * 
	 * @return The assertion's class name
	 */
	public String getClassName() {
		return className;
	}

	/**
	 * Gets the assertion's method name
	 * 
	 * @return The assertion's method name
	 */
	public String getMethodName() {
		return methodName;
	}

	/**
	 * Gets the assertion's new set of arguments
	 * 
	 * @return The assertion's new set of arguments
	 */
	public List<Expression> getArguments() {
		return arguments;
	}

}
