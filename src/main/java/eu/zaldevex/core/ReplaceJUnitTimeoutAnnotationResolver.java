/*
 * Reports JUnit test annotations for the ReplaceJUnitTimeoutAnnotationProperty rule through the
 * inherited timeout analysis. Import declarations and each method's normal test annotation are
 * tested by the injected filter before the base visit sees them. createFix converts each reported
 * annotation into a result via ResultFactory.
 */
package eu.zaldevex.core;

import java.util.Optional;
import java.util.function.Predicate;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ImportDeclaration;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.NormalAnnotation;

import eu.zaldevex.rules.api.Resolvable;
import eu.zaldevex.rules.api.RuleDescriptor;

public class ReplaceJUnitTimeoutAnnotationResolver extends JUnitTimeoutBase implements Resolvable {

	private Predicate<ASTNode> filter;
	private RuleDescriptor rule;
	public static final String RESOLVER_ID = "ReplaceJUnitTimeoutAnnotationPropertyResolver"; //$NON-NLS-1$
	
	public ReplaceJUnitTimeoutAnnotationResolver(Predicate<ASTNode> filter) {
		this.filter = filter;
		this.rule = RuleDescriptorFactory.findByRuleId("ReplaceJUnitTimeoutAnnotationProperty");
	}
	
	@Override
	public RuleDescriptor getRuleDescriptor() {
		return this.rule;
	}

	@Override
	public boolean visit(ImportDeclaration importDeclaration) {
		if(this.filter.test(importDeclaration)) {
			super.visit(importDeclaration);
		}
		// True is returned either way, and the base visit's result for imports is ignored.
		return true;
	}

	@Override
	public boolean visit(MethodDeclaration methodDeclaration) {
		Optional<NormalAnnotation> testAnnotation = JUnitTestAnnotations.findNormalTestAnnotation(methodDeclaration);
		NormalAnnotation normalAnotation = testAnnotation.orElse(null);
		if(normalAnotation == null) {
			// Methods without a normal test annotation are skipped together with their whole body.
			// Otherwise true keeps descending even when the filter rejects the annotation.
			return false;
		}
		if(this.filter.test(normalAnotation)) {
			super.visit(methodDeclaration);
		}
		return true;
	}

	@Override
	public void createFix(NormalAnnotation node) {
		this.addMarkerEvent(ResultFactory.createResult(getCompilationUnit(), node, RESOLVER_ID , this.rule));
		
	}

}
