/*
 * Reports modifiers of fields and methods in a type declaration, under the
 * RemoveModifiersInInterfaceProperties rule. visit scans the modifiers to decide whether the
 * inherited type-declaration visit runs at all. removeModifier then applies the same filter to
 * each single modifier before the base class handles it. resolve builds a report spanning one
 * modifier keyword.
 */
package eu.zaldevex.core;

import java.util.Arrays;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.TypeDeclaration;

import eu.zaldevex.rules.api.NodeUtils;
import eu.zaldevex.rules.api.ReportBuilder;
import eu.zaldevex.rules.api.Resolvable;
import eu.zaldevex.rules.api.RuleDescriptor;

public class RemoveModifiersInInterfacePropertiesResolver extends AbstractTypeDeclarationResolver
		implements Resolvable {

	public static final String RESOLVER_NAME = "RemoveModifiersInInterfacePropertiesResolver"; //$NON-NLS-1$

	private Predicate<ASTNode> filter;
	private RuleDescriptor rule;

	public RemoveModifiersInInterfacePropertiesResolver(Predicate<ASTNode> filter) {
		this.filter = filter;
		this.rule = RuleDescriptorFactory.findByRuleId("RemoveModifiersInInterfaceProperties"); //$NON-NLS-1$
	}

	@Override
	public RuleDescriptor getRuleDescriptor() {
		return rule;
	}

	@Override
	public boolean visit(TypeDeclaration node) {
		// Only public, static or final field modifiers are candidates, and one accepted candidate
		// is enough. For example, public static final int X gives three candidates.
		boolean flaggedField = Arrays.stream(node.getFields())
			.flatMap(field -> NodeUtils.convertToTypedList(field.modifiers(), Modifier.class)
				.stream())
			.filter(modifier -> modifier.isPublic() || modifier.isStatic() || modifier.isFinal())
			.collect(Collectors.toList())
			.stream()
			.anyMatch(filter);

		// Returns at once, so the inherited visit runs at most once per type declaration.
		if (flaggedField) {
			super.visit(node);
			return true;
		}

		// Checked only when no field modifier matched, and only the public modifiers of methods
		// count.
		boolean flaggedMethod = Arrays.stream(node.getMethods())
			.flatMap(method -> NodeUtils.convertToTypedList(method.modifiers(), Modifier.class)
				.stream())
			.filter(Modifier::isPublic)
			.collect(Collectors.toList())
			.stream()
			.anyMatch(filter);

		if (flaggedMethod) {
			super.visit(node);
		}
		// Always true, so member and nested type declarations are still visited on their own.
		return true;
	}

	@Override
	public void resolve(Modifier node) {
		int weight = rule.getWeight();
		int highlightLength = 0;
		// Offset and length cover one modifier keyword, such as 6 characters for public.
		int startPosition = node.getStartPosition();
		int length = node.getLength();
		CompilationUnit cu = this.getCompilationUnit();
		int lineNumber = cu.getLineNumber(node.getStartPosition());
		IJavaElement javaElement = cu.getJavaElement();

		addMarkerEvent(new ReportBuilder().withResolverName(RESOLVER_NAME)
			.withName(rule.getName())
			.withMessage(rule.getDescription())
			.withJavaElement(javaElement)
			.withHighlightLength(highlightLength)
			.withOffset(startPosition)
			.withCodePreview(rule.getDescription())
			.withLength(length)
			.withWeight(weight)
			.withLineNumber(lineNumber)
			.build());
	}

	@Override
	protected void removeModifier(Modifier modifier) {
		// The scan in visit only decides whether the base visit runs. This per-modifier test stops
		// rejected modifiers of the same declaration from being passed on.
		if (filter.test(modifier)) {
			super.removeModifier(modifier);
		}
	}
}
