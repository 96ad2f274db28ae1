/*
 * Filters assignments through a caller-supplied predicate and, for each assignment the inherited
 * analysis hands to reportFix, emits a marker event built from the rule descriptor looked up once
 * in the constructor. The predicate only decides whether the superclass examines a node. The
 * marker's offset, length and line come from the reported assignment itself. Its preview repeats
 * the rule description rather than showing rewritten code.
 */
package eu.zaldevex.core;

import java.util.function.Predicate;

import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.CompilationUnit;

import eu.zaldevex.rules.api.ReportBuilder;
import eu.zaldevex.rules.api.Resolvable;
import eu.zaldevex.rules.api.RuleDescriptor;

/**
 * 
 * Reports the fixes found by {@link AbstractAssignmentVisitor} for nodes
 * accepted by the given predicate.
 * 
 *
 */
public class ArithmeticAssignmentResolver extends AbstractAssignmentVisitor implements Resolvable {

	public static final String RESOLVER_NAME = "ArithmeticAssignmentResolver";
	private Predicate<ASTNode> predicate;
	private RuleDescriptor rule;

	public ArithmeticAssignmentResolver(Predicate<ASTNode> predicate) {
		this.predicate = predicate;
		this.rule = RuleDescriptorFactory.findByRuleId("ArithmethicAssignment");
	}

	@Override
	public RuleDescriptor getRuleDescriptor() {
		return rule;
	}

	@Override
	public boolean visit(Assignment node) {
		if (predicate.test(node)) {
			super.visit(node);
		}
		// Returning false in both branches keeps the visitor out of the assignment's children, so
		// an assignment nested on the right side, as in a = b += 1, is never examined on its own.
		return false;
	}

	@Override
	public void reportFix(Assignment node) {

		int weight = rule.getWeight();
		int startPosition = node.getStartPosition();
		int length = node.getLength();
		CompilationUnit cu = getCompilationUnit();
		int lineNumber = cu.getLineNumber(node.getStartPosition());

		IJavaElement javaElement = cu.getJavaElement();
		addMarkerEvent(new ReportBuilder().withResolverName(ArithmeticAssignmentResolver.RESOLVER_NAME)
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
