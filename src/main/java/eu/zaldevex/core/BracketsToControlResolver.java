/*
 * Restricts an inherited brace check to loop and if statements whose body passes a predicate, and
 * turns each missing-brace report into a marker event through ResultFactory. Each visit override
 * tests the body, or the then branch for an if, and calls the inherited visit only when the test
 * passes; the inherited return value is ignored.
 */
package eu.zaldevex.core;

import java.util.function.Predicate;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.DoStatement;
import org.eclipse.jdt.core.dom.EnhancedForStatement;
import org.eclipse.jdt.core.dom.ForStatement;
import org.eclipse.jdt.core.dom.IfStatement;
import org.eclipse.jdt.core.dom.Statement;
import org.eclipse.jdt.core.dom.WhileStatement;

import eu.zaldevex.rules.api.Resolvable;
import eu.zaldevex.rules.api.RuleDescriptor;

/**
 * Reports control statements whose bodies pass the filter.
 * 
 * For Example:
 * 
 * <pre>
 * {
 * 	&#64;code
 * 	if(true)
 * 		foo();
 * }
 * </pre>
 * 
 */
public class BracketsToControlResolver extends ControlBodyBracer implements Resolvable {

	public static final String RESOLVER_NAME = "BracketsToControlResolver"; //$NON-NLS-1$

	private Predicate<ASTNode> filter;
	private RuleDescriptor rule;

	public BracketsToControlResolver(Predicate<ASTNode> filter) {
		this.filter = filter;
		rule = RuleDescriptorFactory.findByRuleId("BracketsToControl"); //$NON-NLS-1$
	}

	@Override
	public RuleDescriptor getRuleDescriptor() {
		return rule;
	}

	@Override
	public boolean visit(ForStatement node) {
		Statement body = node.getBody();
		if (filter.test(body)) {
			super.visit(node);
		}
		// Returning true in every case keeps the traversal going into nested statements, so inner
		// loops and ifs are tested on their own even when the outer body is rejected.
		return true;
	}

	@Override
	public boolean visit(EnhancedForStatement node) {
		Statement body = node.getBody();
		if (filter.test(body)) {
			super.visit(node);
		}
		return true;
	}

	@Override
	public boolean visit(WhileStatement node) {
		Statement body = node.getBody();
		if (filter.test(body)) {
			super.visit(node);
		}
		return true;
	}

	@Override
	public boolean visit(DoStatement node) {
		Statement body = node.getBody();
		if (filter.test(body)) {
			super.visit(node);
		}
		return true;
	}

	@Override
	public boolean visit(IfStatement node) {
		// Only the then branch is tested; an else branch has no say in whether the inherited check
		// runs.
		Statement thenStatement = node.getThenStatement();
		if (filter.test(thenStatement)) {
			super.visit(node);
		}
		return true;
	}


	@Override
	public void reportMissingBrackets(Statement statement) {
		// Building the marker is left to ResultFactory, which receives the compilation unit, the
		// statement, the resolver name and the rule descriptor.
		addMarkerEvent(ResultFactory.createResult(
				getCompilationUnit(),
				statement,
				"BracketsToControlResolver",  //$NON-NLS-1$
				this.rule));

	}

}
