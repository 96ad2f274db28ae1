package eu.zaldevex.core;

import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.SimpleName;

import eu.zaldevex.rules.api.Resolvable;
import eu.zaldevex.rules.api.RuleDescriptor;

public class OverrideAnnotationResolver extends AddOverrideAnnotation implements Resolvable {

	public static final String RESOLVER_NAME = "OverrideAnnotationResolver"; //$NON-NLS-1$
	private Predicate<ASTNode> filter;
	private RuleDescriptor rule;

	public OverrideAnnotationResolver(Predicate<ASTNode> filter) {
		this.filter = filter;
		this.rule = RuleDescriptorFactory.findByRuleId("OverrideAnnotation"); //$NON-NLS-1$
	}

	@Override
	public RuleDescriptor getRuleDescriptor() {
		return rule;
	}

	/**
	 * Creates and reports an event for a given {@link MethodDeclaration},
	 * positioned at the name of the method.
	 * 
	 * @param node
	 *            the {@link MethodDeclaration} for which the event should be
	 *            created.
	 */
	@Override
	public void onMethodDeclaration(MethodDeclaration node) {
		// The report covers only the method name, not the whole declaration.
		SimpleName simpleName = node.getName();
		addMarkerEvent(ResultFactory.createResult(getCompilationUnit(), simpleName, RESOLVER_NAME, rule));
	}

	/**
	 * The filter is tested on the method name, matching where the report is placed. Rejected
	 * methods are dropped before the superclass handles them, and the order is kept.
	 */
	@Override
	protected List<MethodDeclaration> filterMethods(List<MethodDeclaration> methods) {
		return methods.stream()
					  .filter(n -> filter.test(n.getName()))
					  .collect(Collectors.toList());
	}
}
