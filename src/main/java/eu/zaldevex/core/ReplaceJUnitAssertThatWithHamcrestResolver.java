/*
 * Filters both import declarations and method invocations through one predicate, then passes
 * accepted nodes to the inherited import-declaration analysis. Each reportIssue overload turns the
 * reported node into a marker via ResultFactory, using this resolver's name and descriptor.
 */
package eu.zaldevex.core;

import java.util.function.Predicate;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ImportDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;

import eu.zaldevex.rules.api.Resolvable;
import eu.zaldevex.rules.api.RuleDescriptor;

public class ReplaceJUnitAssertThatWithHamcrestResolver extends AbstractImportDeclarationRule implements Resolvable {

	public static final String RESOLVER_NAME = "ReplaceJUnitAssertThatWithHamcrestResolver"; //$NON-NLS-1$
	
	/**
	 * One predicate serves both node kinds, so it receives imports as well as invocations.
	 */
	private Predicate<ASTNode> predicate;

	private RuleDescriptor descriptor;

	public ReplaceJUnitAssertThatWithHamcrestResolver(Predicate<ASTNode> predicate) {
		super();
		this.predicate = predicate;
		this.descriptor = RuleDescriptorFactory.findByRuleId("ReplaceJUnitAssertThatWithHamcrest"); //$NON-NLS-1$
	}

	@Override
	public RuleDescriptor getRuleDescriptor() {
		return descriptor;
	}
	
	@Override
	public boolean visit(ImportDeclaration node) {
		if (predicate.test(node)) {
			// The superclass result is dropped; traversal always continues below the import.
			super.visit(node);
		}
		return true;
	}

	@Override
	public boolean visit(MethodInvocation node) {
		if (predicate.test(node)) {
			// Invocations follow the same filter-then-delegate path as imports.
			super.visit(node);
		}
		return true;
	}

	@Override
	public void reportIssue(ImportDeclaration node) {
		// Marker positions and text come from ResultFactory, given the import node.
		addMarkerEvent(ResultFactory.createResult(getCompilationUnit(), node, RESOLVER_NAME,
				descriptor));
	}
	
	@Override
	public void reportIssue(MethodInvocation node) {
		addMarkerEvent(ResultFactory.createResult(getCompilationUnit(), node, RESOLVER_NAME,
				descriptor));
	}
}
