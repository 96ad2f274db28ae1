/*
 * Holds, unchanged after construction, the inner invocation of a matched chain and the
 * AssertionCall built from the outer call that wraps it.
 */
package eu.zaldevex.core;

import org.eclipse.jdt.core.dom.MethodInvocation;

/**
 * Invocation with a resolved call spec.
 * 
 */
class MatchedInvocation {

	private final MethodInvocation invocation;
	private final AssertionCall callSpec;

	MatchedInvocation(MethodInvocation invocation, AssertionCall callSpec) {
		this.invocation = invocation;
		this.callSpec = callSpec;
	}

	MethodInvocation getInvocation() {
		return this.invocation;
	}

	AssertionCall getCallSpec() {
		return this.callSpec;
	}

}
