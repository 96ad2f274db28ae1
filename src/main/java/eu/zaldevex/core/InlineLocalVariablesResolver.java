/*
 * Reports return and throw statements whose expression could be inlined. Each statement the
 * predicate accepts goes to VariableInliningVisitor, and findings come back through onThrow and
 * onReturn. Both callbacks record a marker spanning the whole statement, with the descriptor's
 * description as preview text and no highlight. Both visits return true, so statements nested
 * deeper, such as a return inside a lambda body, are still tested.
 */
package eu.zaldevex.core;

import java.util.function.Predicate;

import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.ReturnStatement;
import org.eclipse.jdt.core.dom.ThrowStatement;

import eu.zaldevex.rules.api.ReportBuilder;
import eu.zaldevex.rules.api.Resolvable;
import eu.zaldevex.rules.api.RuleDescriptor;

/**
 * Rule that replaces returned local variables with return expression
 * if possible.
 */
@SuppressWarnings("restriction")
public class InlineLocalVariablesResolver extends VariableInliningVisitor implements Resolvable {

	public static final String RESOLVER_NAME = "InlineLocalVariablesResolver"; //$NON-NLS-1$

	/**
	 * Tested against each return and throw statement before the inherited analysis runs.
	 */
	private Predicate<ASTNode> predicate;

	/**
	 * Supplies name, description and weight for both kinds of marker.
	 */
	private RuleDescriptor descriptor;

	public InlineLocalVariablesResolver(Predicate<ASTNode> predicate) {
		this.predicate = predicate;
		this.descriptor = RuleDescriptorFactory.findByRuleId("InlineLocalVariables"); //$NON-NLS-1$
	}

	@Override
	public RuleDescriptor getRuleDescriptor() {
		return descriptor;
	}
	
	@Override
	public boolean visit(ThrowStatement throwStatement) {
		if (predicate.test(throwStatement)) {
			// The superclass result is ignored; the return below always continues traversal.
			super.visit(throwStatement);
		}
		return true;
	}

	@Override
	public void onThrow(ThrowStatement throwStatement) {
		int weight = descriptor.getWeight();
		// No highlight range is sent; offset and length alone place the marker.
		int highlightLength = 0;
		int startPosition = throwStatement.getStartPosition();
		// The marker covers the entire throw statement, including its expression.
		int length = throwStatement.getLength();
		CompilationUnit compilationUnit = getCompilationUnit();
		int line = compilationUnit.getLineNumber(throwStatement.getStartPosition());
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

	@Override
	public boolean visit(ReturnStatement returnStatement) {
		if (predicate.test(returnStatement)) {
			// Same pattern as for throw statements: the superclass result is discarded.
			super.visit(returnStatement);
		}
		return true;
	}

	@Override
	public void onReturn(ReturnStatement returnStatement) {
		// Built the same way as the throw marker, differing only in the statement it spans.
		int weight = descriptor.getWeight();
		int highlightLength = 0;
		int startPosition = returnStatement.getStartPosition();
		int length = returnStatement.getLength();
		CompilationUnit compilationUnit = getCompilationUnit();
		int line = compilationUnit.getLineNumber(returnStatement.getStartPosition());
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
