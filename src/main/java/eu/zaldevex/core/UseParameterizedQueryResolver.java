/*
 * Reports method invocations selected by the inherited query matcher, under the rule with id
 * UseParameterizedQuery. The caller's predicate gates each invocation before the inherited visit
 * runs. reportFinding turns the node into a marker event weighted by the rule.
 */
package eu.zaldevex.core;

import java.util.function.Predicate;

import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.MethodInvocation;

import eu.zaldevex.rules.api.ReportBuilder;
import eu.zaldevex.rules.api.Resolvable;
import eu.zaldevex.rules.api.RuleDescriptor;

public class UseParameterizedQueryResolver extends UseParameterizedQueryMatcher implements Resolvable {

	public static final String RESOLVER_NAME = "UseParameterizedQueryResolver";

	private Predicate<ASTNode> filter;
	private RuleDescriptor rule;

	public UseParameterizedQueryResolver(Predicate<ASTNode> filter) {
		super();
		this.filter = filter;

		// reportFinding dereferences this descriptor for weight, name and description, so the
		// lookup must yield one.
		this.rule = RuleDescriptorFactory.findByRuleId("UseParameterizedQuery");
	}

	@Override
	public RuleDescriptor getRuleDescriptor() {
		return rule;
	}

	@Override
	public boolean visit(MethodInvocation node) {
		if (this.filter.test(node)) {
			super.visit(node);
		}
		// Returning true lets the traversal descend, so invocations nested in arguments or
		// receivers are visited and filtered separately, whatever happened to the outer call.
		return true;
	}

	@Override
	public void reportFinding(MethodInvocation node) {
		int priority = this.rule.getWeight();
		// Nothing is highlighted. The start offset, length and resolved line all come from the
		// invocation node itself.
		int highlightLength = 0;
		int startPosition = node.getStartPosition();
		int length = node.getLength();
		CompilationUnit astRoot = getCompilationUnit();
		int line = astRoot.getLineNumber(node.getStartPosition());
		IJavaElement javaElement = astRoot.getJavaElement();
		// The resolver name literal has the same text as RESOLVER_NAME.
		this.addMarkerEvent(new ReportBuilder().withResolverName("UseParameterizedQueryResolver")//
				.withName(rule.getName())//
				.withMessage(rule.getDescription())//
				.withJavaElement(javaElement)//
				.withHighlightLength(highlightLength)//
				.withOffset(startPosition)//
				.withCodePreview(rule.getDescription())//
				.withLength(length)//
				.withWeight(priority)//
				.withLineNumber(line)//
				.build());
	}
}
