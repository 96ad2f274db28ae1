/*
 * Reports class instance creations accepted by the filter, under the UseSecureRandom rule. visit
 * gates the inherited creation visit. resolve, which overrides a base-class hook, builds a report
 * for one expression, using the rule description as its preview.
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

public class UseSecureRandomResolver extends UseSecureRandomMatcher implements Resolvable {

	public static final String RESOLVER_NAME = "UseSecureRandomResolver"; //$NON-NLS-1$

	private Predicate<ASTNode> filter;
	private RuleDescriptor rule;

	public UseSecureRandomResolver(Predicate<ASTNode> filter) {
		this.filter = filter;
		this.rule = RuleDescriptorFactory.findByRuleId("UseSecureRandom"); //$NON-NLS-1$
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
	public void resolve(Expression node) {
		int weight = rule.getWeight();
		// Offset and length cover the expression the hook supplies, and the highlight stays zero.
		int startPosition = node.getStartPosition();
		int length = node.getLength();
		CompilationUnit cu = this.getCompilationUnit();
		// Line of that expression's first character.
		int lineNumber = cu.getLineNumber(node.getStartPosition());

		IJavaElement javaElement = cu.getJavaElement();

		addMarkerEvent(new ReportBuilder().withResolverName(RESOLVER_NAME)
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
