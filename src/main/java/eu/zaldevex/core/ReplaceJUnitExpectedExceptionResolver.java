/*
 * Reports test methods for the ReplaceJUnitExpectedException rule, using the inherited
 * assert-throws refactoring. Per compilation unit it loads the project's JUnit configuration and
 * sets the assertion class name. Each method is then scanned by an ExpectedExceptionFinder that
 * reads this resolver's package-private filter field, and only methods containing an accepted node
 * reach the base visit. visitNode converts each reported node into a result.
 */
package eu.zaldevex.core;

import java.util.function.Predicate;

import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.MethodDeclaration;

import eu.zaldevex.rules.api.Resolvable;
import eu.zaldevex.rules.api.RuleDescriptor;

public class ReplaceJUnitExpectedExceptionResolver extends AssertThrowsRefactoring implements Resolvable {
	public static final String RESOLVER_ID = "ReplaceJUnitExpectedExceptionResolver"; //$NON-NLS-1$
	private RuleDescriptor rule;
	Predicate<ASTNode> filter;
	
	public ReplaceJUnitExpectedExceptionResolver(Predicate<ASTNode> filter) {
		super(""); //$NON-NLS-1$
		this.filter = filter;
		this.rule = RuleDescriptorFactory.findByRuleId("ReplaceJUnitExpectedException");
	}
	
	@Override
	public boolean visit(CompilationUnit astRoot) {
		IJavaProject javaProject = astRoot.getJavaElement().getJavaProject();
		JUnitConfiguration configuration = new JUnitConfiguration();
		configuration.load(javaProject);
		super.setAssertionClassName(configuration.getAssertionsClassName());
		return super.visit(astRoot);
	}
	
	@Override
	public RuleDescriptor getRuleDescriptor() {
		return this.rule;
	}

	@Override
	public boolean visit(MethodDeclaration methodDeclaration) {
		// A new finder is created per method because its found flag is never reset. The finder
		// walks the whole declaration, including nested types.
		ExpectedExceptionFinder finder = new ExpectedExceptionFinder(this);
		methodDeclaration.accept(finder);
		
		if(finder.isFound()) {
			return super.visit(methodDeclaration);
		}
		
		// Without a match, true still lets methods declared inside this one be visited and scanned
		// separately.
		return true;
	}

	@Override
	public void visitNode(ASTNode node) {
		addMarkerEvent(ResultFactory.createResult(getCompilationUnit(), node, RESOLVER_ID, this.rule));
	}
}
