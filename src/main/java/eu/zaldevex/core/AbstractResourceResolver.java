package eu.zaldevex.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.eclipse.jdt.core.dom.ExpressionStatement;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.TryStatement;
import org.eclipse.jdt.core.dom.VariableDeclarationExpression;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;

import eu.zaldevex.rules.api.AbstractASTRuleVisitor;
import eu.zaldevex.rules.api.NodeUtils;

/**
 * Removes explicit {@code close()} calls on the resources of a try-with-resources statement, which
 * closes them anyway.
 */
public class AbstractResourceResolver extends AbstractASTRuleVisitor {

	@Override
	public boolean visit(TryStatement tryStatement) {
		for (VariableDeclarationFragment resource : getResourceFragments(tryStatement)) {
			findCloseCall(tryStatement, resource).ifPresent(this::removeCloseStatement);
		}
		return true;
	}

	/**
	 * @return the fragments of the resources declared in the try, in order; resources that are
	 *         only names are skipped
	 */
	protected List<VariableDeclarationFragment> getResourceFragments(TryStatement tryStatement) {
		List<VariableDeclarationFragment> fragments = new ArrayList<>();
		for (VariableDeclarationExpression resource : NodeUtils.convertToTypedList(tryStatement.resources(),
				VariableDeclarationExpression.class)) {
			fragments.addAll(NodeUtils.convertToTypedList(resource.fragments(), VariableDeclarationFragment.class));
		}
		return fragments;
	}

	/**
	 * @return the first statement of the try body that is {@code resource.close();}
	 */
	protected Optional<ExpressionStatement> findCloseCall(TryStatement tryStatement,
			VariableDeclarationFragment resource) {
		IVariableBinding binding = resource.resolveBinding();
		return NodeUtils.convertToTypedList(tryStatement.getBody()
			.statements(), ExpressionStatement.class)
			.stream()
			.filter(statement -> statement.getExpression() instanceof MethodInvocation invocation
					&& "close".equals(invocation.getName() //$NON-NLS-1$
						.getIdentifier())
					&& invocation.arguments()
						.isEmpty()
					&& invocation.getExpression() instanceof SimpleName name && binding != null
					&& binding.isEqualTo(name.resolveBinding()))
			.findFirst();
	}

	/**
	 * Removes the statement and reports it.
	 */
	protected void removeCloseStatement(ExpressionStatement closeStatement) {
		astRewrite.remove(closeStatement, null);
		onRewrite();
		resolve(closeStatement);
	}

	/**
	 * Called with each close statement that was removed; does nothing here.
	 */
	public void resolve(ExpressionStatement closeStatement) {
		// hook for resolvers
	}
}
