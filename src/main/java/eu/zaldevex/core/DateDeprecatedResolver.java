/*
 * Runs an inherited date check only on instance creations accepted by a predicate and turns each
 * deprecated creation it reports into a marker event through ResultFactory. The rule descriptor is
 * looked up once at construction.
 */
package eu.zaldevex.core;

import java.util.function.Predicate;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;

import eu.zaldevex.rules.api.Resolvable;
import eu.zaldevex.rules.api.RuleDescriptor;

/**
 * Reports deprecated date instance creations.
 * 
 * For Example:
 * 
 * <pre>
 * {
 * 	&#64;code
 * 	Date d = new Date(2018, 11, 12);
 * }
 * </pre>
 * 
 */
public class DateDeprecatedResolver extends AbstractDateVisitor implements Resolvable {

	public static final String RESOLVER_NAME = "DateDeprecatedResolver"; //$NON-NLS-1$

	private Predicate<ASTNode> filter;
	private RuleDescriptor rule;

	public DateDeprecatedResolver(Predicate<ASTNode> filter) {
		this.filter = filter;
		this.rule = RuleDescriptorFactory.findByRuleId("DateDeprecated"); //$NON-NLS-1$
	}
	
	@Override
	public RuleDescriptor getRuleDescriptor() {
		return rule;
	}

	@Override
	public boolean visit(ClassInstanceCreation node) {
		if(this.filter.test(node)) {
			super.visit(node);
		}
		// Returning true whatever the filter decides keeps the traversal going into the arguments
		// and any creations nested in them.
		return true;
	}

	@Override
	public void reportDeprecatedDate(ClassInstanceCreation classInstanceCreation) {
		addMarkerEvent(ResultFactory.createResult(
				getCompilationUnit(),
				classInstanceCreation,
				"DateDeprecatedResolver",  //$NON-NLS-1$
				this.rule));
	}
}
