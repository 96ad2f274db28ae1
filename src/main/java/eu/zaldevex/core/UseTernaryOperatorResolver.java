/*
 * Runs the inherited ternary analysis on if statements the predicate accepts and emits a marker
 * for each statement passed to reportFix. The marker spans the whole if statement and takes its
 * line from the start offset. No replacement code is built here, so message and preview both use
 * the rule description and the highlight length is zero.
 */
package eu.zaldevex.core;

import java.util.function.Predicate;

import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.IfStatement;

import eu.zaldevex.rules.api.ReportBuilder;
import eu.zaldevex.rules.api.Resolvable;
import eu.zaldevex.rules.api.RuleDescriptor;

/**
 * 
 * Reports the fixes found by {@link AbstractTernaryVisitor} for nodes accepted
 * by the given predicate.
 * 
 *
 */
public class UseTernaryOperatorResolver extends AbstractTernaryVisitor implements Resolvable {

	public static final String RESOLVER_NAME = "UseTernaryOperatorResolver";
	private Predicate<ASTNode> predicate;
	private RuleDescriptor rule;

	public UseTernaryOperatorResolver(Predicate<ASTNode> predicate) {
		this.predicate = predicate;
		this.rule = RuleDescriptorFactory.findByRuleId("UseTernaryOperator");
	}

	@Override
	public RuleDescriptor getRuleDescriptor() {
		return rule;
	}

	/**
	 * When the predicate rejects, true still visits if statements nested in its branches.
	 * Otherwise the superclass decides.
	 */
	@Override
	public boolean visit(IfStatement ifStatement) {
		if (predicate.test(ifStatement)) {
			return super.visit(ifStatement);
		}
		return true;
	}

	@Override
	public void reportFix(IfStatement node) {

		int weight = rule.getWeight();
		// Offset and length cover the whole if statement, including any else branch, so the marker
		// matches the code a ternary would replace.
		int startPosition = node.getStartPosition();
		int length = node.getLength();
		CompilationUnit cu = getCompilationUnit();
		int lineNumber = cu.getLineNumber(node.getStartPosition());

		IJavaElement javaElement = cu.getJavaElement();
		addMarkerEvent(new ReportBuilder().withResolverName(UseTernaryOperatorResolver.RESOLVER_NAME)
			.withName(rule.getName())
			.withMessage(rule.getDescription())
			.withJavaElement(javaElement)
			.withHighlightLength(0)
			.withOffset(startPosition)
			.withCodePreview(rule.getDescription())
			.withLength(length)
			.withWeight(weight)
			.withLineNumber(lineNumber)
			.build());

	}

}
