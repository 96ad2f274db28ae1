/*
 * Reports method invocations selected by the inherited LDAP query matcher, under the rule with id
 * UseParameterizedLDAPQuery. Each invocation must pass the caller's predicate before the inherited
 * visit runs. reportFinding builds a marker event from the invocation's range and the rule's
 * descriptor.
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

public class UseParameterizedLDAPQueryResolver extends UseParameterizedLDAPQueryMatcher implements Resolvable {

	public static final String RESOLVER_NAME = "UseParameterizedLDAPQueryResolver";

	private Predicate<ASTNode> filter;
	private RuleDescriptor rule;

	public UseParameterizedLDAPQueryResolver(Predicate<ASTNode> filter) {
		super();
		this.filter = filter;

		// Looked up once per instance. The descriptor must be non-null, because reportFinding
		// reads its weight, name and description.
		this.rule = RuleDescriptorFactory.findByRuleId("UseParameterizedLDAPQuery");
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
		// True keeps the traversal going into arguments and receivers, so each nested invocation
		// is filtered and checked on its own.
		return true;
	}

	@Override
	public void reportFinding(MethodInvocation node) {
		int priority = this.rule.getWeight();
		// Nothing is highlighted. The start offset and length cover the whole invocation.
		int highlightLength = 0;
		int startPosition = node.getStartPosition();
		int length = node.getLength();
		CompilationUnit astRoot = getCompilationUnit();
		int line = astRoot.getLineNumber(node.getStartPosition());
		IJavaElement javaElement = astRoot.getJavaElement();
		this.addMarkerEvent(new ReportBuilder().withResolverName("UseParameterizedLDAPQueryResolver")//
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
