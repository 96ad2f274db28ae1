/*
 * Reports method invocations for the UseDedicatedAssertions rule through the inherited JUnit
 * assertion analysis. Each invocation must pass the injected filter before the base visit runs.
 * createFix turns a flagged invocation into a result via ResultFactory.
 */
package eu.zaldevex.core;

import java.util.function.Predicate;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.MethodInvocation;

import eu.zaldevex.rules.api.Resolvable;
import eu.zaldevex.rules.api.RuleDescriptor;

public class UseDedicatedAssertionsResolver extends JUnitAssertionBase implements Resolvable {
	public static final String RESOLVER_ID = "UseDedicatedAssertionsResolver"; //$NON-NLS-1$

	private Predicate<ASTNode> filter;
	private RuleDescriptor rule;
	
	public UseDedicatedAssertionsResolver(Predicate<ASTNode> filter) {
		this.filter = filter;
		this.rule = RuleDescriptorFactory.findByRuleId("UseDedicatedAssertions");
	}
	
	@Override
	public RuleDescriptor getRuleDescriptor() {
		return this.rule;
	}
	
	@Override
	public boolean visit(MethodInvocation methodInvocation) {
		if(this.filter.test(methodInvocation)) {
			super.visit(methodInvocation);
		}
		
		// This always returns true and ignores the base visit's result, so invocations inside
		// arguments or receivers are visited and filtered as well.
		return true;
	}
	
	@Override
	public void createFix(MethodInvocation methodInvocation) {
		this.addMarkerEvent(ResultFactory.createResult(getCompilationUnit(), methodInvocation, RESOLVER_ID, this.rule));
	}
}
