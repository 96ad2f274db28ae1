package eu.zaldevex.core;

import java.util.Arrays;
import java.util.List;

import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.StringLiteral;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.VariableDeclarationStatement;

import eu.zaldevex.rules.api.AnnotationMatcher;

/**
 * Turns a JPQL query built by concatenation in {@code EntityManager.createQuery} into one with
 * {@code ?n} parameters, each set with {@code setParameter} after the query is created. The query
 * text is rewritten as the SQL matcher does it; {@code reportFinding} is called with each
 * createQuery call that was rewritten.
 */
public class UseParameterizedJPAQueryResolverBase extends UseParameterizedQueryMatcher {

	private static final List<String> ENTITY_MANAGERS = Arrays.asList("javax.persistence.EntityManager", //$NON-NLS-1$
			"jakarta.persistence.EntityManager"); //$NON-NLS-1$

	private static final List<String> QUERY_TYPES = Arrays.asList("javax.persistence.Query", //$NON-NLS-1$
			"javax.persistence.TypedQuery", "jakarta.persistence.Query", "jakarta.persistence.TypedQuery"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

	@Override
	public boolean visit(MethodInvocation invocation) {
		IMethodBinding method = invocation.resolveMethodBinding();
		List<?> arguments = invocation.arguments();
		if (!"createQuery".equals(invocation.getName() //$NON-NLS-1$
			.getIdentifier()) || arguments.isEmpty() || arguments.size() > 2 || method == null
				|| !AnnotationMatcher.matchesAnyType(method.getDeclaringClass(), ENTITY_MANAGERS)
				|| !(invocation.getParent() instanceof VariableDeclarationFragment fragment)
				|| !(fragment.getParent() instanceof VariableDeclarationStatement declaration)
				|| !(declaration.getParent() instanceof Block)) {
			return true;
		}
		Expression query = (Expression) arguments.get(0);
		IVariableBinding variable = fragment.resolveBinding();
		if (variable == null || !AnnotationMatcher.isContentOfTypes(variable.getType(), QUERY_TYPES)
				|| !AnnotationMatcher.isContentOfType(query.resolveTypeBinding(), String.class.getName())) {
			return true;
		}
		List<ExecuteMatch> found = new QuotedValueScanner(splitOperands(query)).collectMatches();
		if (found.isEmpty()) {
			return true;
		}
		rewriteQuery(found, invocation, fragment.getName());
		onRewrite();
		reportFinding(invocation);
		return true;
	}

	@Override
	protected String getPlaceholder(ExecuteMatch match) {
		return "?" + match.getParameterIndex(); //$NON-NLS-1$
	}

	@Override
	protected ExecuteMatch createValueMatch(Expression value, StringLiteral before, StringLiteral after,
			int parameterIndex) {
		if (super.createValueMatch(value, before, after, parameterIndex) == null) {
			return null;
		}
		return new ExecuteMatch(value, before, after, "setParameter", parameterIndex); //$NON-NLS-1$
	}
}
