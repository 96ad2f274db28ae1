/*
 * Reports prefix expressions accepted by the filter, under the RemoveDoubleNegation rule. visit
 * gates the inherited prefix-expression visit. resolve, which overrides a base-class hook, builds
 * a report that spans the whole expression and uses the rule description as its preview.
 */
package eu.zaldevex.core;

import java.util.function.Predicate;

import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.PrefixExpression;

import eu.zaldevex.rules.api.ReportBuilder;
import eu.zaldevex.rules.api.Resolvable;
import eu.zaldevex.rules.api.RuleDescriptor;

public class RemoveDoubleNegationResolver extends AbstractPrefixExpressionResolver implements Resolvable {

	public static final String RESOLVER_NAME = "RemoveDoubleNegationResolver"; //$NON-NLS-1$

	private Predicate<ASTNode> filter;
	private RuleDescriptor rule;

	public RemoveDoubleNegationResolver(Predicate<ASTNode> filter) {
		this.filter = filter;
		this.rule = RuleDescriptorFactory.findByRuleId("RemoveDoubleNegation"); //$NON-NLS-1$
	}

	@Override
	public RuleDescriptor getRuleDescriptor() {
		return rule;
	}

	@Override
	public boolean visit(PrefixExpression prefixExpression) {
		// After a match this returns false, so prefix expressions inside an accepted one are not
		// visited separately. Rejected ones return true, so their operands are still searched.
		if (filter.test(prefixExpression)) {
			super.visit(prefixExpression);
			return false;
		}
		return true;
	}


	@Override
	public void resolve(PrefixExpression node) {
		int weight = rule.getWeight();
		// Zero here, unlike the resolvers whose highlight length is the length of the replacing text.
		int highlightLength = 0;
		// Offset and length cover the full expression. For example, an expression of length 3 at
		// offset 40 spans offsets 40 to 43.
		int startPosition = node.getStartPosition();
		int length = node.getLength();
		CompilationUnit cu = this.getCompilationUnit();
		// Line of the expression's first character, not of its operand.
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

}
