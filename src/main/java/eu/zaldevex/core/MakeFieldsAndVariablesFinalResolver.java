package eu.zaldevex.core;

import java.util.function.Predicate;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.VariableDeclarationStatement;

import eu.zaldevex.rules.api.Resolvable;
import eu.zaldevex.rules.api.RuleDescriptor;

/**
 * 
 * This resolver adds the final modifier to the local variables and fields that fulfill the criteria.
 *
 */
public class MakeFieldsAndVariablesFinalResolver extends FinalModifierAdder implements Resolvable {

	public static final String RESOLVER_NAME = "MakeFieldsAndVariablesFinalResolver"; //$NON-NLS-1$
	private Predicate<ASTNode> filter;
	private RuleDescriptor rule;
	

	public MakeFieldsAndVariablesFinalResolver(Predicate<ASTNode> filter) {
		this.filter = filter;
		this.rule = RuleDescriptorFactory.findByRuleId("MakeFieldsAndVariablesFinal"); //$NON-NLS-1$
	}

	@Override
	public RuleDescriptor getRuleDescriptor() {
		return rule;
	}
	
	/**
	 * Returns true even when the filter rejects the node, so declarations nested deeper, such as
	 * in anonymous classes, are still visited and filtered on their own.
	 */
	@Override
	public boolean visit(FieldDeclaration node) {
		if (filter.test(node)) {
			super.visit(node);
		}
		return true;
	}
	
	/**
	 * Returns true for the same reason, so nested local declarations are still reached.
	 */
	@Override
	public boolean visit(VariableDeclarationStatement node) {
		if (filter.test(node)) {
			super.visit(node);
		}
		return true;
	}

	/**
	 * Creates and reports an event for a given {@link VariableDeclarationStatement}.
	 * 
	 * @param node the {@link VariableDeclarationStatement} for which the event should be
	 * created.
	 */
	@Override
	public void onVariableStatement(VariableDeclarationStatement node) {
		addMarkerEvent(ResultFactory.createResult(getCompilationUnit(), node, RESOLVER_NAME, rule));
	}

	/**
	 * Creates and reports an event for a given {@link FieldDeclaration}.
	 * 
	 * @param node the {@link FieldDeclaration} for which the event should be
	 * created.
	 */
	@Override
	public void onFieldDeclaration(FieldDeclaration node) {
		addMarkerEvent(ResultFactory.createResult(getCompilationUnit(), node, RESOLVER_NAME, rule));
	}
}
