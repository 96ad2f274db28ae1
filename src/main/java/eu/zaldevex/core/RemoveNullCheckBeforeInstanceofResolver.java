package eu.zaldevex.core;

import eu.zaldevex.i18n.Messages;

import java.util.List;
import java.util.function.Predicate;

import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.InfixExpression;
import org.eclipse.jdt.core.dom.InstanceofExpression;
import org.eclipse.jdt.core.dom.StructuralPropertyDescriptor;

import eu.zaldevex.rules.api.ReportBuilder;
import eu.zaldevex.rules.api.Resolvable;
import eu.zaldevex.rules.api.RuleDescriptor;

/**
 * Reports null checks joined to an instanceof in an infix expression. The replacement text is the
 * infix's whole parent, rebuilt around the instanceof.
 */
public class RemoveNullCheckBeforeInstanceofResolver extends AbstractInstanceofResolver implements Resolvable {

	public static final String RESOLVER_NAME = "RemoveNullCheckBeforeInstanceofResolver"; //$NON-NLS-1$

	private Predicate<ASTNode> filter;
	private RuleDescriptor rule;

	public RemoveNullCheckBeforeInstanceofResolver(Predicate<ASTNode> filter) {
		this.filter = filter;
		this.rule = RuleDescriptorFactory.findByRuleId("RemoveNullCheckBeforeInstanceof"); //$NON-NLS-1$
	}

	@Override
	public RuleDescriptor getRuleDescriptor() {
		return rule;
	}

	@Override
	public boolean visit(InstanceofExpression instanceofExpression) {
		// Only an instanceof that is directly an operand of an infix expression is a candidate.
		// The filter is tested on that infix's left operand, not on the instanceof.
		ASTNode parent = instanceofExpression.getParent();
		if (parent.getNodeType() == InfixExpression.INFIX_EXPRESSION) {
			InfixExpression infix = (InfixExpression) parent;
			Expression leftOperand = infix.getLeftOperand();
			if (filter.test(leftOperand)) {
				super.visit(instanceofExpression);
			}
		}
		// Never descends, whatever the filter decides.
		return false;
	}

	@Override
	public void resolve(Expression operand, InfixExpression oldInfix, Expression instanceofExpression) {

		// Built from copies, so the tree being reported on stays unchanged.
		ASTNode replacingNode = copyWithReplacedOperand(oldInfix, instanceofExpression);

		int weight = rule.getWeight();
		// The reported range covers only the operand. The replacement text is the rewritten
		// parent.
		int startPosition = operand.getStartPosition();
		int length = operand.getLength();
		CompilationUnit cu = this.getCompilationUnit();
		int lineNumber = cu.getLineNumber(operand.getStartPosition());

		IJavaElement javaElement = cu.getJavaElement();

		addMarkerEvent(new ReportBuilder().withResolverName(RESOLVER_NAME)
			.withName(Messages.RemoveNullCheckBeforeInstanceofResolver_name)
			.withMessage(Messages.RemoveNullCheckBeforeInstanceofResolver_message)
			.withJavaElement(javaElement)
			.withHighlightLength(0)
			.withOffset(startPosition)
			.withCodePreview(replacingNode.toString())
			.withLength(length)
			.withWeight(weight)
			.withLineNumber(lineNumber)
			.build());
	}

	/**
	 * Copies the parent of the given infix expression, with the infix
	 * expression replaced by a copy of the given child.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private ASTNode copyWithReplacedOperand(InfixExpression infix, Expression child) {
		AST ast = infix.getAST();
		// Read before copying. It names the infix's slot in its original parent, and the same slot
		// is then filled in the copied parent. For if (x != null && x instanceof Foo) the copy is
		// the if statement with its condition replaced. In a list slot, such as a method argument,
		// the element at the infix's index is replaced.
		StructuralPropertyDescriptor location = infix.getLocationInParent();
		ASTNode copy = ASTNode.copySubtree(ast, infix.getParent());
		if (location.isChildListProperty()) {
			((List) copy.getStructuralProperty(location)).set(((List) infix.getParent()
				.getStructuralProperty(location)).indexOf(infix), ASTNode.copySubtree(ast, child));
		} else {
			copy.setStructuralProperty(location, ASTNode.copySubtree(ast, child));
		}
		return copy;
	}

}
