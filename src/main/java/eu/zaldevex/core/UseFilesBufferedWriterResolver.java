/*
 * Looks at variable declarations whose initializer passes the predicate and hands their fragments
 * to AbstractBufferedWriterRule. Each reported class instance creation becomes a marker spanning
 * that creation, with the descriptor's description as preview and no highlight.
 */
package eu.zaldevex.core;

import java.util.function.Predicate;

import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;

import eu.zaldevex.rules.api.ReportBuilder;
import eu.zaldevex.rules.api.Resolvable;
import eu.zaldevex.rules.api.RuleDescriptor;

public class UseFilesBufferedWriterResolver extends AbstractBufferedWriterRule implements Resolvable {

	public static final String RESOLVER_NAME = "UseFilesBufferedWriterResolver"; //$NON-NLS-1$

	/**
	 * Tested against the initializer of each variable declaration fragment.
	 */
	private Predicate<ASTNode> predicate;

	/**
	 * Supplies name, description and weight for every marker.
	 */
	private RuleDescriptor descriptor;

	public UseFilesBufferedWriterResolver(Predicate<ASTNode> predicate) {
		this.predicate = predicate;
		this.descriptor = RuleDescriptorFactory.findByRuleId("UseFilesBufferedWriter"); //$NON-NLS-1$
	}

	@Override
	public RuleDescriptor getRuleDescriptor() {
		return descriptor;
	}

	@Override
	public boolean visit(VariableDeclarationFragment fragment) {
		// The initializer is the only part passed to the predicate.
		Expression initializer = fragment.getInitializer();
		if (initializer == null) {
			// Uninitialized declarations, such as Writer w;, stop here and their children are not
			// visited.
			return false;
		}
		if (predicate.test(initializer)) {
			// The superclass result is discarded in favor of returning true.
			super.visit(fragment);
		}
		// TODO: Can return false?
		return true;
	}

	@Override
	public void reportIssue(ClassInstanceCreation classInstanceCreation) {
		int weight = descriptor.getWeight();
		// Zero highlight length, as no preview node is built.
		int highlightLength = 0;
		int startPosition = classInstanceCreation.getStartPosition();
		// Offset and length are those of the creation expression alone.
		int length = classInstanceCreation.getLength();
		CompilationUnit compilationUnit = getCompilationUnit();
		int line = compilationUnit.getLineNumber(classInstanceCreation.getStartPosition());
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
