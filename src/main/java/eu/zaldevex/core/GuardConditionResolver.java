package eu.zaldevex.core;

import java.util.function.Predicate;

import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.IfStatement;
import org.eclipse.jdt.core.dom.MethodDeclaration;

import eu.zaldevex.rules.api.NodeUtils;
import eu.zaldevex.rules.api.ReportBuilder;
import eu.zaldevex.rules.api.Resolvable;
import eu.zaldevex.rules.api.RuleDescriptor;

public class GuardConditionResolver extends AbstractIfStatementRule implements Resolvable {

	public static final String RESOLVER_NAME = "GuardConditionResolver"; //$NON-NLS-1$

	private Predicate<ASTNode> predicate;

	private RuleDescriptor descriptor;

	public GuardConditionResolver(Predicate<ASTNode> predicate) {
		super();
		this.predicate = predicate;
		this.descriptor = RuleDescriptorFactory.findByRuleId("GuardCondition"); //$NON-NLS-1$
	}

	@Override
	public RuleDescriptor getRuleDescriptor() {
		return descriptor;
	}

	/*
	 * Method declarations are only analyzed through the if statements accepted
	 * by the predicate.
	 */
	@Override
	public boolean visit(MethodDeclaration methodDeclaration) {
		return true;
	}

	/**
	 * An accepted if statement triggers analysis of its whole enclosing method. Returning false
	 * then stops this if statement's children from being visited separately. An if statement
	 * outside any MethodDeclaration has no method to analyze and is skipped.
	 */
	public boolean visit(IfStatement ifStatement) {
		if (predicate.test(ifStatement)) {
			MethodDeclaration method = NodeUtils.getSpecificAncestor(ifStatement,
					MethodDeclaration.class);
			super.visit(method);
			return false;
		}
		// Rejected if statements are descended into, so nested ones still get tested.
		return true;
	}

	@Override
	public void reportIssue(IfStatement ifStatement) {
		int weight = descriptor.getWeight();
		int highlightLength = 0;
		int startPosition = ifStatement.getStartPosition();
		int length = ifStatement.getLength();
		CompilationUnit compilationUnit = getCompilationUnit();
		int line = compilationUnit.getLineNumber(ifStatement.getStartPosition());
		IJavaElement compilationUnitElement = compilationUnit.getJavaElement();

		ReportBuilder reportBuilder = new ReportBuilder();

		addMarkerEvent(reportBuilder.withResolverName(RESOLVER_NAME)
			.withName(descriptor.getName())
			.withMessage(descriptor.getDescription())
			.withJavaElement(compilationUnitElement)
			.withHighlightLength(highlightLength)
			.withOffset(startPosition)
			.withCodePreview(descriptor.getDescription())
			.withLength(length)
			.withWeight(weight)
			.withLineNumber(line)
			.build());
	}
}
