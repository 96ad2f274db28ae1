package eu.zaldevex.core;

import org.eclipse.jdt.core.dom.MethodDeclaration;

/**
 * A non-private method with no main-source reference in its own file, waiting for the reference
 * search.
 */
public class UnusedMethodCandidate {

	private final MethodDeclaration methodDeclaration;
	private final AccessModifier accessModifier;

	/**
	 * Holds the method and its visibility.
	 */
	public UnusedMethodCandidate(MethodDeclaration methodDeclaration, AccessModifier accessModifier) {
		this.methodDeclaration = methodDeclaration;
		this.accessModifier = accessModifier;
	}

	/**
	 * @return the method declaration
	 */
	public MethodDeclaration getMethodDeclaration() {
		return methodDeclaration;
	}

	/**
	 * @return the visibility of the method
	 */
	public AccessModifier getAccessModifier() {
		return accessModifier;
	}
}
