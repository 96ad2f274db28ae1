/*
 * Reports local variable declaration statements that the inherited check selects, under the rule
 * with id ReuseRandomObjects. The caller's predicate gates each statement before the inherited
 * visit runs. reportFinding turns a selected statement into a marker event with the rule's name,
 * description and weight.
 */
package eu.zaldevex.core;

import java.util.function.Predicate;

import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.VariableDeclarationStatement;

import eu.zaldevex.rules.api.ReportBuilder;
import eu.zaldevex.rules.api.Resolvable;
import eu.zaldevex.rules.api.RuleDescriptor;

public class ReuseRandomObjectsResolver extends ReuseRandomObjectsResolverBase implements Resolvable {

	public static final String RESOLVER_NAME = "ReuseRandomObjectsResolver";

	private Predicate<ASTNode> filter;
	private RuleDescriptor rule;

	public ReuseRandomObjectsResolver(Predicate<ASTNode> filter) {
		super();
		this.filter = filter;

		// Looked up once per instance. reportFinding dereferences the descriptor, so the lookup
		// must return one.
		this.rule = RuleDescriptorFactory.findByRuleId("ReuseRandomObjects");
	}

	@Override
	public RuleDescriptor getRuleDescriptor() {
		return rule;
	}

	@Override
	public boolean visit(VariableDeclarationStatement node) {
		if (this.filter.test(node)) {
			super.visit(node);
		}
		// Returning false means declarations nested inside this statement's initializers, such as
		// in anonymous class bodies, are not visited.
		return false;
	}

	@Override
	public void reportFinding(VariableDeclarationStatement node) {
		int priority = this.rule.getWeight();
		// Nothing is highlighted. The range spans the whole declaration statement, including every
		// declared variable.
		int highlightLength = 0;
		int startPosition = node.getStartPosition();
		int length = node.getLength();
		CompilationUnit astRoot = getCompilationUnit();
		int line = astRoot.getLineNumber(node.getStartPosition());
		IJavaElement javaElement = astRoot.getJavaElement();
		this.addMarkerEvent(new ReportBuilder().withResolverName("ReuseRandomObjectsResolver")//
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
