/*
 * Reports JUnit test methods whose normal test annotation the inherited expected-exception
 * rewriter flags, for the ReplaceJUnitExpectedAnnotationProperty rule. For each compilation unit
 * it loads the project's JUnit configuration and sets the assertion class name first. Each
 * method's normal test annotation is then tested by the injected filter before the base method
 * visit runs, and visitNormalAnnotation turns a reported annotation into a result via
 * ResultFactory.
 */
package eu.zaldevex.core;

import java.util.Optional;
import java.util.function.Predicate;

import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.NormalAnnotation;

import eu.zaldevex.rules.api.Resolvable;
import eu.zaldevex.rules.api.RuleDescriptor;

public class ReplaceJUnitExpectedAnnotationResolver extends ExpectedExceptionRewriter implements Resolvable {
	private Predicate<ASTNode> filter;
	public static final String RESOLVER_ID = "ReplaceJUnitExpectedAnnotationPropertyResolver"; //$NON-NLS-1$
	private RuleDescriptor rule;
	
	public ReplaceJUnitExpectedAnnotationResolver(Predicate<ASTNode> filter) {
		super(""); //$NON-NLS-1$
		this.filter = filter;
		this.rule = RuleDescriptorFactory.findByRuleId("ReplaceJUnitExpectedAnnotationProperty");
		
	}
	
	@Override
	public boolean visit(CompilationUnit astRoot) {
		// The configuration is reloaded for every compilation unit, and the assertion class name
		// is set before super.visit descends. This way, methods in each unit are handled with
		// their own project's setting.
		IJavaProject javaProject = astRoot.getJavaElement().getJavaProject();
		JUnitConfiguration configuration = new JUnitConfiguration();
		configuration.load(javaProject);
		super.setAssertClassName(configuration.getAssertionsClassName());
		return super.visit(astRoot);
	}
	
	@Override
	public RuleDescriptor getRuleDescriptor() {
		return this.rule;
	}
	
	@Override
	public boolean visit(MethodDeclaration methodDeclaration) {
		Optional<NormalAnnotation> testAnnotation = JUnitTestAnnotations.findNormalTestAnnotation(methodDeclaration);
		NormalAnnotation normalAnotation = testAnnotation.orElse(null);
		if(normalAnotation == null) {
			// A method without a normal test annotation returns false, so neither its body nor any
			// class declared inside it is visited.
			return false;
		}
		if(this.filter.test(normalAnotation)) {
			super.visit(methodDeclaration);
		}
		
		// Once a test annotation exists, true continues into the method whatever the filter
		// decided.
		return true;
	}

	@Override
	public void visitNormalAnnotation(NormalAnnotation node) {
		addMarkerEvent(ResultFactory.createResult(getCompilationUnit(), node, RESOLVER_ID, this.rule));
	}
}
