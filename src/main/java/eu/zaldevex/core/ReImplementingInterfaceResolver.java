/*
 * Reports interface types listed in a type declaration's super-interface list that the parent rule
 * treats as re-implemented. A type declaration is analysed only when at least one of its listed
 * super-interface types passes the filter. Each report marks the interface type node itself, with
 * the rule description as preview text and a zero highlight length.
 */
package eu.zaldevex.core;

import java.util.List;
import java.util.function.Predicate;

import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.TypeDeclaration;

import eu.zaldevex.rules.api.NodeUtils;
import eu.zaldevex.rules.api.ReportBuilder;
import eu.zaldevex.rules.api.Resolvable;
import eu.zaldevex.rules.api.RuleDescriptor;

public class ReImplementingInterfaceResolver extends ReImplementingInterfaceRule implements Resolvable {

	public static final String RESOLVER_NAME = "ReImplementingInterfaceResolver"; //$NON-NLS-1$
	private Predicate<ASTNode> filter;
	private RuleDescriptor rule;

	public ReImplementingInterfaceResolver(Predicate<ASTNode> filter) {
		this.filter = filter;
		this.rule = RuleDescriptorFactory.findByRuleId("ReImplementingInterface"); //$NON-NLS-1$
	}

	@Override
	public RuleDescriptor getRuleDescriptor() {
		return rule;
	}

	@Override
	public boolean visit(TypeDeclaration node) {
		List<Type> superInterfaces = NodeUtils.convertToTypedList(node.superInterfaceTypes(), Type.class);
		// The break runs the inherited visit at most once per type even when several interfaces
		// pass the filter. With no listed interfaces, the loop body never runs.
		for (Type superInterface : superInterfaces) {
			if (filter.test(superInterface)) {
				super.visit(node);
				break;
			}
		}
		// Returning true still visits member and nested types, which get their own check.
		return true;
	}

	@Override
	public void reportInterfaceReimplementation(Type node) {
		int severity = rule.getWeight();
		int replacementLength = 0;
		// Offset and length point at the reported interface type in the declaration, not at the
		// whole type.
		int offset = node.getStartPosition();
		int length = node.getLength();
		CompilationUnit compilationUnit = getCompilationUnit();
		int lineNumber = compilationUnit.getLineNumber(node.getStartPosition());
		IJavaElement element = compilationUnit.getJavaElement();
		addMarkerEvent(new ReportBuilder()
				.withResolverName(RESOLVER_NAME)
				.withName(rule.getName())
				.withMessage(rule.getDescription())
				.withJavaElement(element)
				.withHighlightLength(replacementLength)
				.withOffset(offset)
				.withCodePreview(rule.getDescription())
				.withLength(length)
				.withWeight(severity)
				.withLineNumber(lineNumber)
				.build());
	}
}
