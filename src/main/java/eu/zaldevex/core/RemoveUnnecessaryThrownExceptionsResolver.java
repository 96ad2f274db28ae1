/*
 * Reports thrown exception types of method declarations accepted by the filter, under the
 * descriptor looked up by the id RemoveUnnecessaryThrows. visit runs the inherited method visit
 * when any listed type passes. resolve builds each report through ResultFactory from one type
 * node.
 */
package eu.zaldevex.core;

import java.util.List;
import java.util.function.Predicate;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.Type;

import eu.zaldevex.rules.api.NodeUtils;
import eu.zaldevex.rules.api.Resolvable;
import eu.zaldevex.rules.api.RuleDescriptor;

public class RemoveUnnecessaryThrownExceptionsResolver extends AbstractMethodDeclarationResolver implements Resolvable {

	public static final String RESOLVER_NAME = "RemoveUnnecessaryThrownExceptionsResolver"; //$NON-NLS-1$

	private Predicate<ASTNode> filter;
	private RuleDescriptor rule;

	public RemoveUnnecessaryThrownExceptionsResolver(Predicate<ASTNode> filter) {
		this.filter = filter;
		this.rule = RuleDescriptorFactory.findByRuleId("RemoveUnnecessaryThrows"); //$NON-NLS-1$
	}

	@Override
	public RuleDescriptor getRuleDescriptor() {
		return rule;
	}

	@Override
	public boolean visit(MethodDeclaration methodDeclaration) {
		List<Type> exceptionTypes = NodeUtils.convertToTypedList(methodDeclaration.thrownExceptionTypes(), Type.class);
		// The first accepted type triggers the inherited visit, and the break keeps it to one run.
		// For throws A, B with only B accepted, it runs on the second iteration. A method without
		// a throws clause never triggers.
		for (Type exceptionType : exceptionTypes) {
			if (filter.test(exceptionType)) {
				super.visit(methodDeclaration);
				break;
			}
		}
		return true;
	}

	@Override
	public void resolve(Type node) {
		addMarkerEvent(ResultFactory.createResult(getCompilationUnit(), node, RESOLVER_NAME, rule));
	}
}
