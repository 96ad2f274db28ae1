/*
 * Reports method invocations that the inherited temp-file check selects, under the rule with id
 * CreateTempFilesUsingJavaNIO. Each invocation must first pass the caller's predicate before the
 * inherited visit logic runs. reportFinding then turns a node into a marker event carrying the
 * rule's name, description and weight.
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

public class CreateTempFilesUsingJavaNIOResolver extends CreateTempFilesResolverBase implements Resolvable {

	public static final String RESOLVER_NAME = "CreateTempFilesUsingJavaNIOResolver";

	private Predicate<ASTNode> filter;
	private RuleDescriptor rule;

	public CreateTempFilesUsingJavaNIOResolver(Predicate<ASTNode> filter) {
		super();
		this.filter = filter;

		// Looked up once per instance. reportFinding dereferences it, so the lookup must yield a
		// descriptor before any finding is reported.
		this.rule = RuleDescriptorFactory.findByRuleId("CreateTempFilesUsingJavaNIO");
	}

	@Override
	public RuleDescriptor getRuleDescriptor() {
		return this.rule;
	}

	@Override
	public boolean visit(MethodInvocation node) {
		if (this.filter.test(node)) {
			super.visit(node);
		}
		// False is returned even when the filter passes. Under the JDT visitor contract, the
		// children, including calls nested in arguments, are therefore not visited.
		return false;
	}

	@Override
	public void reportFinding(MethodInvocation node) {
		int priority = this.rule.getWeight();
		// Nothing is highlighted. The start offset, the length and the line derived from that
		// start locate the finding.
		int highlightLength = 0;
		int startPosition = node.getStartPosition();
		int length = node.getLength();
		CompilationUnit astRoot = getCompilationUnit();
		int line = astRoot.getLineNumber(node.getStartPosition());
		IJavaElement javaElement = astRoot.getJavaElement();
		this.addMarkerEvent(new ReportBuilder().withResolverName("CreateTempFilesUsingJavaNIOResolver")//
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
