package eu.zaldevex.core;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.InfixExpression;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.StringLiteral;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.VariableDeclarationStatement;

import eu.zaldevex.rules.api.AnnotationMatcher;

/**
 * Turns a JPQL query built by concatenation in {@code EntityManager.createQuery} into one with
 * {@code ?n} parameters, each set with {@code setParameter} after the query is created.
 */
public class UseParameterizedJPAQueryResolverBase extends ExecuteStatementRule {

	private static final List<String> ENTITY_MANAGERS = Arrays.asList("javax.persistence.EntityManager", //$NON-NLS-1$
			"jakarta.persistence.EntityManager"); //$NON-NLS-1$

	private static final List<String> QUERY_TYPES = Arrays.asList("javax.persistence.Query", //$NON-NLS-1$
			"javax.persistence.TypedQuery", "jakarta.persistence.Query", "jakarta.persistence.TypedQuery"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

	private List<ExecuteMatch> matches = Collections.emptyList();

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
		List<ExecuteMatch> found = new QuotedParameterScanner(splitOperands(query)).collectMatches();
		if (found.isEmpty()) {
			return true;
		}
		matches = found;
		rewriteMatches(matches);
		removeEmptyLiterals();
		insertStatementsAfter(invocation, createCallStatements(matches, fragment.getName()));
		onRewrite();
		reportFinding(invocation);
		return true;
	}

	/**
	 * Called for each createQuery call that was rewritten; does nothing here.
	 */
	public void reportFinding(MethodInvocation createQueryCall) {
		// hook for resolvers
	}

	@Override
	protected String getPrimaryValue(ExecuteMatch match) {
		return newValue(match.getPrimaryLiteral());
	}

	@Override
	protected String getSecondaryValue(ExecuteMatch match) {
		return newValue(match.getSecondaryLiteral());
	}

	/**
	 * Removes the literals that are left empty after a value, so that no {@code + ""} stays.
	 */
	private void removeEmptyLiterals() {
		for (ExecuteMatch match : matches) {
			StringLiteral literal = match.getSecondaryLiteral();
			if (!newValue(literal).isEmpty()) {
				continue;
			}
			if (literal.getLocationInParent() == InfixExpression.EXTENDED_OPERANDS_PROPERTY) {
				astRewrite.remove(literal, null);
			} else if (literal.getLocationInParent() == Assignment.RIGHT_HAND_SIDE_PROPERTY) {
				astRewrite.remove(literal.getParent()
					.getParent(), null);
			}
		}
	}

	/**
	 * A literal may close one value and open the next one; both changes are made in one text.
	 */
	private String newValue(StringLiteral literal) {
		String value = literal.getLiteralValue();
		for (ExecuteMatch match : matches) {
			if (match.getPrimaryLiteral() == literal) {
				value = value.substring(0, value.length() - 1) + "?" + match.getParameterIndex(); //$NON-NLS-1$
			}
		}
		for (ExecuteMatch match : matches) {
			if (match.getSecondaryLiteral() == literal) {
				value = value.substring(1);
			}
		}
		return value;
	}

	/**
	 * Matches each value between a literal ending with a quote and one starting with a quote.
	 */
	private static class QuotedParameterScanner extends QuotedLiteralScanner {

		QuotedParameterScanner(List<Expression> operands) {
			super(operands);
		}

		@Override
		protected ExecuteMatch createMatch(int operandIndex, int parameterIndex) {
			StringLiteral before = findQuotedBefore(operandIndex);
			StringLiteral after = findQuotedAfter(operandIndex);
			if (before == null || after == null) {
				return null;
			}
			return new ExecuteMatch(operands.get(operandIndex), before, after, "setParameter", parameterIndex); //$NON-NLS-1$
		}
	}
}
