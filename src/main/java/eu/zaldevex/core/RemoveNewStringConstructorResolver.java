/*
 * Reports class instance creations accepted by the filter, under the RemoveNewStringConstructor
 * rule, with one argument expression offered as the preview. visit gates the inherited creation
 * visit. resolve overrides a base-class hook that supplies both the creation and that argument,
 * and builds the report.
 */
package eu.zaldevex.core;

import java.util.function.Predicate;

import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.Expression;

import eu.zaldevex.rules.api.ReportBuilder;
import eu.zaldevex.rules.api.Resolvable;
import eu.zaldevex.rules.api.RuleDescriptor;

public class RemoveNewStringConstructorResolver extends AbstractClassInstanceCreationResolver implements Resolvable {

	public static final String RESOLVER_NAME = "RemoveNewStringConstructorResolver"; //$NON-NLS-1$

	private Predicate<ASTNode> filter;
	private RuleDescriptor rule;

	public RemoveNewStringConstructorResolver(Predicate<ASTNode> filter) {
		this.filter = filter;
		this.rule = RuleDescriptorFactory.findByRuleId("RemoveNewStringConstructor"); //$NON-NLS-1$
	}

	@Override
	public RuleDescriptor getRuleDescriptor() {
		return rule;
	}

	@Override
	public boolean visit(ClassInstanceCreation node) {
		if (filter.test(node)) {
			// For accepted creations, the inherited visit's result decides whether their children
			// are visited.
			return super.visit(node);
		}
		// True, so creations nested in a rejected creation's arguments are still visited.
		return true;
	}

	@Override
	public void resolve(ClassInstanceCreation node, Expression argument) {

		int weight = rule.getWeight();
		// Highlight covers only the argument, while offset and length cover the whole creation.
		// For example, with new String("abc") the highlight is the 5 characters of "abc" and the
		// span is all 17 characters.
		int highlightLength = argument.getLength();
		int startPosition = node.getStartPosition();
		int length = node.getLength();
		CompilationUnit cu = this.getCompilationUnit();
		// Line of the creation's first character, the new keyword.
		int lineNumber = cu.getLineNumber(node.getStartPosition());

		IJavaElement javaElement = cu.getJavaElement();

		addMarkerEvent(new ReportBuilder().withResolverName(RESOLVER_NAME)
			.withName(rule.getName())
			.withMessage(rule.getDescription())
			.withJavaElement(javaElement)
			.withHighlightLength(highlightLength)
			.withOffset(startPosition)
			.withCodePreview(argument.toString())
			.withLength(length)
			.withWeight(weight)
			.withLineNumber(lineNumber)
			.build());

	}

}
