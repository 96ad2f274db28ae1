/*
 * Tests the predicate on the parent of each method invocation before handing the invocation to the
 * inherited isEmpty analysis. For each comparison it reports, the class builds a preview in which
 * the whole infix expression is replaced by collection.isEmpty(). The preview is a copy of the
 * infix expression's parent with the replacement put in the same structural slot, so its text
 * shows the surrounding context. The marker range still covers the infix expression alone.
 */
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
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.StructuralPropertyDescriptor;

import eu.zaldevex.rules.api.AstNodeFactory;
import eu.zaldevex.rules.api.ReportBuilder;
import eu.zaldevex.rules.api.Resolvable;
import eu.zaldevex.rules.api.RuleDescriptor;

/**
 * 
 * Reports the fixes found by {@link AbstractIsEmptyVisitor} for nodes accepted
 * by the given predicate.
 * 
 *
 */
public class UseIsEmptyOnCollectionsResolver extends AbstractIsEmptyVisitor implements Resolvable {

	public static final String RESOLVER_NAME = "UseIsEmptyOnCollectionsResolver"; //$NON-NLS-1$

	private Predicate<ASTNode> predicate;
	private RuleDescriptor rule;

	public UseIsEmptyOnCollectionsResolver(Predicate<ASTNode> predicate) {
		this.predicate = predicate;
		this.rule = RuleDescriptorFactory.findByRuleId("UseIsEmptyOnCollections"); //$NON-NLS-1$
	}

	@Override
	public RuleDescriptor getRuleDescriptor() {
		return rule;
	}

	@Override
	public boolean visit(MethodInvocation methodInvocation) {
		// A rejected parent returns false, so invocations nested in this one's receiver or
		// arguments are skipped as well.
		if (predicate.test(methodInvocation.getParent())) {
			return super.visit(methodInvocation);
		}
		return false;
	}

	@Override
	public void reportFix(InfixExpression infixExpression, Expression collectionExpression) {

		ASTNode copy = createIsEmptyNode(infixExpression, collectionExpression);
		int weight = rule.getWeight();
		int startPosition = infixExpression.getStartPosition();
		int length = infixExpression.getLength();
		CompilationUnit cu = getCompilationUnit();
		int lineNumber = cu.getLineNumber(infixExpression.getStartPosition());

		IJavaElement javaElement = cu.getJavaElement();
		addMarkerEvent(new ReportBuilder().withResolverName(UseIsEmptyOnCollectionsResolver.RESOLVER_NAME)
			.withName(Messages.UseIsEmptyOnCollectionsResolver_name)
			.withMessage(Messages.UseIsEmptyOnCollectionsResolver_message)
			.withJavaElement(javaElement)
			.withHighlightLength(0)
			.withOffset(startPosition)
			.withCodePreview(copy.toString())
			.withLength(length)
			.withWeight(weight)
			.withLineNumber(lineNumber)
			.build());
	}

	@SuppressWarnings("unchecked")
	private ASTNode createIsEmptyNode(InfixExpression infixExpression, Expression collectionExpression) {
		AST ast = infixExpression.getAST();
		SimpleName operationName = ast.newSimpleName("isEmpty"); //$NON-NLS-1$
		// The collection expression is copied before it becomes the receiver of isEmpty, because
		// it still belongs to the analysed tree.
		MethodInvocation isEmptyExpression = AstNodeFactory
			.createMethodInvocation(ast, (Expression) ASTNode.copySubtree(ast, collectionExpression), operationName);
		StructuralPropertyDescriptor locationInParent = infixExpression.getLocationInParent();
		// Copying the parent gives a detached context whose slot can be overwritten without
		// touching the analysed tree. For example, when the infix expression is an if condition,
		// the preview prints the whole if statement with the isEmpty call as its condition.
		ASTNode copy = ASTNode.copySubtree(ast, infixExpression.getParent());
		if (locationInParent.isChildListProperty()) {
			// For an argument or an extended operand, the element at the same index is replaced.
			int index = ((List<?>) infixExpression.getParent()
				.getStructuralProperty(locationInParent)).indexOf(infixExpression);
			((List<ASTNode>) copy.getStructuralProperty(locationInParent)).set(index, isEmptyExpression);
		} else {
			// A single-child property, such as an if condition or the right side of an assignment,
			// is replaced directly.
			copy.setStructuralProperty(locationInParent, isEmptyExpression);
		}
		return copy;
	}

}
