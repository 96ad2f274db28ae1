/*
 * Reports method invocations selected by the inherited JPA query check, under the rule with id
 * UseParameterizedJPAQuery. The caller's predicate gates each invocation before the inherited
 * visit runs. reportFinding turns a selected node into a marker event with the rule's name,
 * description and weight.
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

public class UseParameterizedJPAQueryResolver extends UseParameterizedJPAQueryResolverBase implements Resolvable {

	public static final String RESOLVER_NAME = "UseParameterizedJPAQueryResolver";

	private Predicate<ASTNode> filter;
	private RuleDescriptor rule;

	public UseParameterizedJPAQueryResolver(Predicate<ASTNode> filter) {
		super();
		this.filter = filter;

		// reportFinding dereferences this descriptor, so the lookup must return a non-null value.
		this.rule = RuleDescriptorFactory.findByRuleId("UseParameterizedJPAQuery");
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
		// True is returned, so children are still visited. An invocation nested in an argument or
		// receiver gets its own filter test and visit, even when the outer call was rejected.
		return true;
	}

	@Override
	public void reportFinding(MethodInvocation node) {
		int priority = this.rule.getWeight();
		// Nothing is highlighted. The range is the invocation's character start and length.
		int highlightLength = 0;
		int startPosition = node.getStartPosition();
		int length = node.getLength();
		CompilationUnit astRoot = getCompilationUnit();
		int line = astRoot.getLineNumber(node.getStartPosition());
		IJavaElement javaElement = astRoot.getJavaElement();
		this.addMarkerEvent(new ReportBuilder().withResolverName("UseParameterizedJPAQueryResolver")//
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
