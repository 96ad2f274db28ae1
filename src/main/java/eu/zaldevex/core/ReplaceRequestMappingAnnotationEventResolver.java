package eu.zaldevex.core;

import java.util.function.Predicate;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.NormalAnnotation;

import eu.zaldevex.rules.api.Resolvable;
import eu.zaldevex.rules.api.RuleDescriptor;

/**
 * Class with the sole purpose to delegate the calls of
 * {@link RequestMappingRewriter#visit(NormalAnnotation)} to the superclass
 * when the node passed fits with nodes to be analyzed by the rule
 */
public class ReplaceRequestMappingAnnotationEventResolver extends RequestMappingRewriter implements Resolvable {

	public static final String RESOLVER_NAME = "ReplaceRequestMappingAnnotationEventResolver"; //$NON-NLS-1$

	private Predicate<ASTNode> filter;

	private RuleDescriptor rule;

	public ReplaceRequestMappingAnnotationEventResolver(Predicate<ASTNode> filter) {
		this.filter = filter;
		this.rule = RuleDescriptorFactory.findByRuleId("ReplaceRequestMappingAnnotation"); //$NON-NLS-1$
	}

	@Override
	public RuleDescriptor getRuleDescriptor() {
		return rule;
	}

	@Override
	public boolean visit(NormalAnnotation node) {
		// Only annotations accepted by the filter are handed to the superclass for analysis.
		if (filter.test(node)) {
			super.visit(node);
		}
		// Returning false stops descent into the annotation's values, so annotations nested inside
		// them are not visited.
		return false;
	}

	@Override
	public void visitNormalAnnotation(NormalAnnotation annotation) {
		addMarkerEvent(ResultFactory.createResult(getCompilationUnit(), annotation, RESOLVER_NAME, rule));
	}
}
