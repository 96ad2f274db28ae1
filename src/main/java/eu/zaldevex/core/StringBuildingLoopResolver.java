/*
 * Reports enhanced for loops that the inherited stream rewriter flags, as markers for the
 * StringBuildingLoop rule. The rewriter starts with version 1.5, and at the start of each
 * compilation unit it is switched to that project's compiler compliance level before the unit is
 * visited. Each loop passes the injected filter before the base visit, and createFix turns a
 * flagged loop into a marker spanning the whole statement.
 */
package eu.zaldevex.core;

import java.util.function.Predicate;

import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.EnhancedForStatement;

import eu.zaldevex.rules.api.ReportBuilder;
import eu.zaldevex.rules.api.Resolvable;
import eu.zaldevex.rules.api.RuleDescriptor;

/**
 * Resolver for replacing String building in enhanced for loops with streams.
 */
public class StringBuildingLoopResolver extends EnhancedForStreamRewriter implements Resolvable {
	
	public static final String RESOLVER_ID = "StringBuildingLoopResolver"; //$NON-NLS-1$
	private static final String JAVA_1_5 = "1.5"; //$NON-NLS-1$
	private Predicate<ASTNode> filter;
	private RuleDescriptor rule;
	
	public StringBuildingLoopResolver(Predicate<ASTNode> filter) {
		// 1.5 is only the starting value; visit(CompilationUnit) replaces it before any loop of a
		// unit is visited.
		super(JAVA_1_5);
		this.filter = filter;
		this.rule = RuleDescriptorFactory.findByRuleId("StringBuildingLoop"); //$NON-NLS-1$
	}
	
	@Override
	public RuleDescriptor getRuleDescriptor() {
		return rule;
	}
	
	@Override
	public boolean visit(CompilationUnit astRoot) {
		IJavaProject javaProject = astRoot.getJavaElement().getJavaProject();
		// With inheritance enabled, a project without its own compliance option yields the
		// workspace default, for example 17 when the workspace complies with Java 17.
		String javaVersion = javaProject.getOption(JavaCore.COMPILER_COMPLIANCE, true);
		// The version must be set before super.visit, so that every loop in this unit is judged
		// against it.
		super.setJavaVersion(javaVersion);
		return super.visit(astRoot);
	}
	
	@Override
	public boolean visit(EnhancedForStatement forNode) {
		if(filter.test(forNode)) {
			// Accepted loops return the base visit's result, which can stop descent into the body.
			// Rejected loops return true, so loops nested in them are still checked.
			return super.visit(forNode);
		}
		return true;
	}
	
	@Override
	public void createFix(EnhancedForStatement node) {
		int weight = this.rule.getWeight();
		int offset;
		int length;
		// The marker spans the whole loop, its line comes from the loop's start offset, and the
		// preview repeats the rule description.
		offset = node.getStartPosition();
		length = node.getLength();
		CompilationUnit astRoot = getCompilationUnit();
		int line = astRoot.getLineNumber(node.getStartPosition());
		IJavaElement javaElement = astRoot.getJavaElement();
		addMarkerEvent(new ReportBuilder()
				.withResolverName(RESOLVER_ID)
				.withName(this.rule.getName())
				.withMessage(this.rule.getDescription())
				.withJavaElement(javaElement)
				.withHighlightLength(0)
				.withOffset(offset)
				.withCodePreview(this.rule.getDescription())
				.withLength(length)
				.withWeight(weight)
				.withLineNumber(line)
				.build());
	}
}
