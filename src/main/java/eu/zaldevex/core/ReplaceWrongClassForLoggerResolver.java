/*
 * Reports type literals picked out by the filter. Only matching literals go to the superclass's
 * visit. visitTypeLiteral reports a marker over the literal's source range, with the rule's name,
 * description and weight, and the description also serves as the preview.
 */
package eu.zaldevex.core;

import java.util.function.Predicate;

import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.TypeLiteral;

import eu.zaldevex.rules.api.ReportBuilder;
import eu.zaldevex.rules.api.Resolvable;
import eu.zaldevex.rules.api.RuleDescriptor;

/**
 * Class with the sole purpose to delegate the calls of
 * {@link SelfTypeLiteralRule#visit(TypeLiteral)} to the superclass when
 * the node passed fits with nodes to be analyzed by the rule
 */
public class ReplaceWrongClassForLoggerResolver extends SelfTypeLiteralRule implements Resolvable {

	/**
	 * Resolver name stored in every report built here.
	 */
	public static final String RESOLVER_NAME = "ReplaceWrongClassForLoggerResolver"; //$NON-NLS-1$

	private Predicate<ASTNode> filter;

	/**
	 * Descriptor fetched once by rule id; it supplies the weight, name and description.
	 */
	private RuleDescriptor rule;

	public ReplaceWrongClassForLoggerResolver(Predicate<ASTNode> filter) {
		this.filter = filter;
		this.rule = RuleDescriptorFactory.findByRuleId("ReplaceWrongClassForLogger"); //$NON-NLS-1$
	}

	@Override
	public RuleDescriptor getRuleDescriptor() {
		return rule;
	}

	@Override
	public boolean visit(TypeLiteral node) {
		if (filter.test(node)) {
			super.visit(node);
		}
		// Returns true for every literal, so traversal continues whether or not the filter
		// matched.
		return true;
	}

	@Override
	public void visitTypeLiteral(TypeLiteral typeLiteral) {
		int severity = rule.getWeight();
		int offset = typeLiteral.getStartPosition();
		// The marker spans exactly the type literal, not the enclosing call or declaration.
		int originalLength = typeLiteral.getLength();

		// Zero highlight length, because no replacement text is generated.
		int replacementLength = 0;
		CompilationUnit cu = getCompilationUnit();
		int lineNumber = cu.getLineNumber(typeLiteral.getStartPosition());
		IJavaElement element = cu.getJavaElement();

		addMarkerEvent(new ReportBuilder().withResolverName(RESOLVER_NAME)
			.withName(rule.getName())
			.withMessage(rule.getDescription())
			.withJavaElement(element)
			.withHighlightLength(replacementLength)
			.withOffset(offset)
			.withCodePreview(rule.getDescription())
			.withLength(originalLength)
			.withWeight(severity)
			.withLineNumber(lineNumber)
			.build());
	}
}
