/*
 * Runs an inherited check only on if statements accepted by a predicate and turns each collapsible
 * if it reports into a marker event. The rule descriptor is looked up once in the constructor and
 * supplies the weight, name and description of every report.
 */
package eu.zaldevex.core;

import java.util.function.Predicate;

import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.IfStatement;

import eu.zaldevex.rules.api.ReportBuilder;
import eu.zaldevex.rules.api.Resolvable;
import eu.zaldevex.rules.api.RuleDescriptor;

/**
 * Reports if statements that can be collapsed.
 * 
 * For Example:
 * 
 * <pre>
 * {
 * 	&#64;code
 * 	if (opt.isPresent()) {
 * 		if (opt.get() == 13) {
 * 			foo();
 * 		}
 * 	}
 * }
 * </pre>
 * 
 */
public class CollapseIfStatementsResolver extends NestedIfMerger implements Resolvable {

	public static final String RESOLVER_NAME = "CollapseIfStatementsResolver"; //$NON-NLS-1$

	private Predicate<ASTNode> filter;
	private RuleDescriptor rule;

	public CollapseIfStatementsResolver(Predicate<ASTNode> filter) {
		this.filter = filter;
		rule = RuleDescriptorFactory.findByRuleId("CollapseIfStatements"); //$NON-NLS-1$
	}

	@Override
	public RuleDescriptor getRuleDescriptor() {
		return rule;
	}

	@Override
	public boolean visit(IfStatement node) {
		if(this.filter.test(node)) {
			super.visit(node);
		}
		// True is returned even when the filter rejects the node, so if statements nested inside
		// it are still visited and tested on their own.
		return true;
	}

	@Override
	public void reportCollapsibleIf(IfStatement node) {
		int weight = this.rule.getWeight();
		// Highlight length is fixed at 0 and the code preview repeats the rule description,
		// because no replacement text is built for this rule.
		int highlightLength = 0;
		// The marker covers the whole outer if statement, from its start position over its full
		// length.
		int offset = node.getStartPosition();
		int length = node.getLength();
		CompilationUnit compilationUnit = getCompilationUnit();
		int lineNumber = compilationUnit.getLineNumber(node.getStartPosition());
		IJavaElement javaElement = compilationUnit.getJavaElement();
		addMarkerEvent(new ReportBuilder()
				.withResolverName("CollapseIfStatementsResolver")
				.withName(rule.getName())
				.withMessage(rule.getDescription())
				.withJavaElement(javaElement)
				.withHighlightLength(highlightLength)
				.withOffset(offset)
				.withCodePreview(rule.getDescription())
				.withLength(length)
				.withWeight(weight)
				.withLineNumber(lineNumber)
				.build());
	}
}
