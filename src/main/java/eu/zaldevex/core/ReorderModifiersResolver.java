/*
 * Reports modifier lists on fields, methods and types. For each declaration, the modifiers are
 * checked against the filter, and the declaration goes to the superclass at most once, as soon as
 * one modifier passes. visitModifiers then reports one marker that spans from the earliest to the
 * latest modifier by source position. The rule description is used as both message and preview.
 */
package eu.zaldevex.core;

import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.TypeDeclaration;

import eu.zaldevex.rules.api.NodeUtils;
import eu.zaldevex.rules.api.ReportBuilder;
import eu.zaldevex.rules.api.Resolvable;
import eu.zaldevex.rules.api.RuleDescriptor;

/**
 * Class with the sole purpose to delegate the visits of field, method and type
 * declarations to {@link AbstractModifierResolver} when one of their modifiers
 * fits with nodes to be analyzed by the rule
 */
public class ReorderModifiersResolver extends AbstractModifierResolver implements Resolvable {

	public static final String RESOLVER_NAME = "ReorderModifiersResolver"; //$NON-NLS-1$

	private Predicate<ASTNode> filter;

	private RuleDescriptor rule;

	public ReorderModifiersResolver(Predicate<ASTNode> filter) {
		this.filter = filter;
		this.rule = RuleDescriptorFactory.findByRuleId("ReorderModifiers"); //$NON-NLS-1$
	}

	@Override
	public RuleDescriptor getRuleDescriptor() {
		return rule;
	}

	@Override
	public boolean visit(FieldDeclaration node) {
		// Narrows the declaration's modifier list to a typed List of Modifier before testing each
		// element.
		List<Modifier> modifiers = NodeUtils.convertToTypedList(node.modifiers(), Modifier.class);
		for (Modifier modifier : modifiers) {
			if (filter.test(modifier)) {
				super.visit(node);
				// break stops after the first matching modifier, so a declaration with several
				// matches is handed over only once.
				break;
			}
		}
		// Returns true whatever the filter says, so nested declarations inside the node are still
		// visited.
		return true;
	}

	@Override
	public boolean visit(MethodDeclaration node) {
		List<Modifier> modifiers = NodeUtils.convertToTypedList(node.modifiers(), Modifier.class);
		for (Modifier modifier : modifiers) {
			if (filter.test(modifier)) {
				super.visit(node);
				break;
			}
		}
		// Returns true so that members of local or anonymous classes inside the method body are
		// reached.
		return true;
	}

	@Override
	public boolean visit(TypeDeclaration node) {
		List<Modifier> modifiers = NodeUtils.convertToTypedList(node.modifiers(), Modifier.class);
		for (Modifier modifier : modifiers) {
			if (filter.test(modifier)) {
				super.visit(node);
				break;
			}
		}
		// Returns true so that nested fields, methods and member types are visited in turn.
		return true;
	}

	@Override
	public void visitModifiers(List<Modifier> modifiers) {
		int severity = rule.getWeight();
		// get(0) requires a non-empty list; an empty one throws IndexOutOfBoundsException before
		// any report is built.
		Modifier firstModifier = modifiers.get(0);

		// The offset is the smallest start position among the modifiers, which makes it
		// independent of the list order.
		int offset = modifiers.stream()
			.mapToInt(Modifier::getStartPosition)
			.min()
			.orElse(firstModifier.getStartPosition());

		// The length runs from that offset to the end of the modifier that starts last; for
		// example, modifiers at 10 (length 6) and 17 (length 6) give end 23 and length 13.
		int originalLength = modifiers.stream()
			.max(Comparator.comparing(Modifier::getStartPosition))
			.map(lastModifier -> {
				int end = lastModifier.getStartPosition() + lastModifier.getLength();
				return end - offset;
			})
			.orElse(firstModifier.getLength());

		// Zero means nothing is highlighted as replacement text; only the original span is marked.
		int replacementLength = 0;
		CompilationUnit cu = getCompilationUnit();
		// The line number comes from the first list element, not from the computed offset.
		int lineNumber = cu.getLineNumber(firstModifier.getStartPosition());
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
