package eu.zaldevex.core;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.core.dom.ASTMatcher;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.MethodInvocation;

/**
 * Collects, in visit order, the argument-less get() calls on a receiver that matches the given
 * optional expression structurally.
 */
public class GetInvocationCollector extends ASTVisitor {

	private final Expression optionalExpression;
	private final List<MethodInvocation> matchingInvocations = new ArrayList<>();

	/**
	 * @param optionalExpression
	 *            the receiver the get() calls must have
	 */
	public GetInvocationCollector(Expression optionalExpression) {
		this.optionalExpression = optionalExpression;
	}

	@Override
	public boolean visit(MethodInvocation node) {
		if ("get".equals(node.getName() //$NON-NLS-1$
			.getIdentifier()) && node.arguments()
				.isEmpty()
				&& new ASTMatcher().safeSubtreeMatch(node.getExpression(), optionalExpression)) {
			matchingInvocations.add(node);
		}
		return true;
	}

	/**
	 * @return the get() calls found
	 */
	public List<MethodInvocation> getMatchingInvocations() {
		return matchingInvocations;
	}
}
