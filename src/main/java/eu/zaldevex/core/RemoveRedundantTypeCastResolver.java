/*
 * Reports cast expressions accepted by the filter, under the RemoveRedundantTypeCast rule, with
 * the cast's argument offered as the replacement preview. visit gates the inherited cast visit.
 * resolve overrides a base-class hook that supplies the node to report and the argument to keep,
 * and builds a report from them.
 */
package eu.zaldevex.core;

import java.util.function.Predicate;

import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.CastExpression;
import org.eclipse.jdt.core.dom.CompilationUnit;

import eu.zaldevex.rules.api.ReportBuilder;
import eu.zaldevex.rules.api.Resolvable;
import eu.zaldevex.rules.api.RuleDescriptor;

public class RemoveRedundantTypeCastResolver extends AbstractCastExpressionResolver implements Resolvable {

	public static final String RESOLVER_NAME = "RemoveRedundantTypeCastResolver"; //$NON-NLS-1$

	private Predicate<ASTNode> filter;
	private RuleDescriptor rule;

	public RemoveRedundantTypeCastResolver(Predicate<ASTNode> filter) {
		this.filter = filter;
		this.rule = RuleDescriptorFactory.findByRuleId("RemoveRedundantTypeCast"); //$NON-NLS-1$
	}

	@Override
	public RuleDescriptor getRuleDescriptor() {
		return rule;
	}

	@Override
	public boolean visit(CastExpression castExpression) {
		// For accepted casts, the inherited visit's result decides whether the cast's children are
		// visited.
		if (filter.test(castExpression)) {
			return super.visit(castExpression);
		}
		// True, so casts nested in a rejected cast are still visited.
		return true;
	}

	@Override
	public void resolve(ASTNode node, ASTNode argument) {
		int weight = rule.getWeight();
		// Highlight length and preview come from a copy of the argument. For (String) s the
		// argument s gives highlight length 1 and the preview "s".
		ASTNode copy = ASTNode.copySubtree(node.getAST(), argument);
		int highlightLength = copy.getLength();
		// Offset and length span the whole node while the highlight covers only the argument. If
		// the node is (String) s at offset 50, the span is 10 characters, offsets 50 to 60.
		int startPosition = node.getStartPosition();
		int length = node.getLength();
		CompilationUnit cu = this.getCompilationUnit();
		// Line of the node's first character, the opening parenthesis when the node is the cast.
		int lineNumber = cu.getLineNumber(node.getStartPosition());

		IJavaElement javaElement = cu.getJavaElement();

		addMarkerEvent(new ReportBuilder().withResolverName(RESOLVER_NAME)
			.withName(rule.getName())
			.withMessage(rule.getDescription())
			.withJavaElement(javaElement)
			.withHighlightLength(highlightLength)
			.withOffset(startPosition)
			.withCodePreview(copy.toString())
			.withLength(length)
			.withWeight(weight)
			.withLineNumber(lineNumber)
			.build());

	}

}
