/*
 * Pairs an assertion call's original invocation with a supplier that builds its replacement; each
 * getSuppliedInvocation call runs the supplier again.
 */
package eu.zaldevex.core;

import java.util.function.Supplier;

import org.eclipse.jdt.core.dom.MethodInvocation;

class InvocationPair {
	private final MethodInvocation invocation;
	private final Supplier<MethodInvocation> invocationSupplier;

	InvocationPair(AssertionCallAnalysis assertionCall, Supplier<MethodInvocation> invocationSupplier) {
		invocation = assertionCall.getInvocation();
		this.invocationSupplier = invocationSupplier;
	}

	MethodInvocation getInvocation() {
		return invocation;
	}

	MethodInvocation getSuppliedInvocation() {
		return invocationSupplier.get();
	}
}
