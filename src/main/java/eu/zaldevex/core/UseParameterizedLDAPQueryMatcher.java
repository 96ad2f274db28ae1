/*
 * Rewrites DirContext.search calls whose String filter is built by concatenation, so that each
 * value following a literal ending in "=" becomes a {i} placeholder and the values move into a new
 * Object[] argument. visit filters the call and hands the filter's operands to FilterValueScanner.
 * The inherited rewriteMatches then changes the literals through getPrimaryValue, and visit
 * inserts the array as the third argument. A call with no qualifying operand is left alone.
 */
package eu.zaldevex.core;

import java.util.Collections;
import java.util.List;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ArrayCreation;
import org.eclipse.jdt.core.dom.ArrayInitializer;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.StringLiteral;

import eu.zaldevex.rules.api.AnnotationMatcher;

/**
 * Turns a concatenated filter of {@code DirContext.search(name, filter, controls)} into one with
 * {@code {i}} placeholders whose values are passed as the {@code filterArgs} array.
 */
public class UseParameterizedLDAPQueryMatcher extends ExecuteStatementRule {

	private static final List<String> DIR_CONTEXT = Collections.singletonList("javax.naming.directory.DirContext"); //$NON-NLS-1$

	@Override
	public boolean visit(MethodInvocation invocation) {
		IMethodBinding method = invocation.resolveMethodBinding();
		List<?> arguments = invocation.arguments();
		// Only the three-argument form (name, filter, controls) is taken; without a resolved
		// binding the declaring type cannot be checked.
		if (!"search".equals(invocation.getName() //$NON-NLS-1$
			.getIdentifier()) || arguments.size() != 3 || method == null
				|| !AnnotationMatcher.matchesAnyType(method.getDeclaringClass(), DIR_CONTEXT)) {
			return true;
		}
		Expression filter = (Expression) arguments.get(1);
		if (!AnnotationMatcher.isContentOfType(filter.resolveTypeBinding(), String.class.getName())) {
			return true;
		}
		// An empty list means no operand follows a literal ending in "="; for example, "(cn=" +
		// name + ")" yields one match, for name.
		List<ExecuteMatch> matches = new FilterValueScanner(splitOperands(filter)).collectMatches();
		if (matches.isEmpty()) {
			return true;
		}
		rewriteMatches(matches);
		AST ast = invocation.getAST();
		ArrayInitializer values = ast.newArrayInitializer();
		// Each matched value is copied into the initializer in the order collectMatches returned
		// the matches.
		for (ExecuteMatch match : matches) {
			values.expressions()
				.add(astRewrite.createCopyTarget(match.getMatchedExpression()));
		}
		ArrayCreation filterArgs = ast.newArrayCreation();
		filterArgs.setType(ast.newArrayType(ast.newSimpleType(ast.newSimpleName(Object.class.getSimpleName()))));
		filterArgs.setInitializer(values);
		// Index 2 puts the array between the filter and the controls, which gives the
		// four-argument search(name, filter, filterArgs, controls).
		astRewrite.getListRewrite(invocation, MethodInvocation.ARGUMENTS_PROPERTY)
			.insertAt(filterArgs, 2, null);
		onRewrite();
		reportFinding(invocation);
		return true;
	}

	/**
	 * Called for each search call that was rewritten; does nothing here.
	 */
	public void reportFinding(MethodInvocation searchCall) {
		// hook for resolvers
	}

	@Override
	protected String getPrimaryValue(ExecuteMatch match) {
		// For the literal "(uid=" and parameter index 0 this returns "(uid={0}".
		return match.getPrimaryLiteral()
			.getLiteralValue() + "{" + match.getParameterIndex() + "}"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Matches each value right after a literal ending with {@code =}; placeholders count from 0.
	 */
	private static class FilterValueScanner extends QuotedLiteralScanner {

		FilterValueScanner(List<Expression> operands) {
			super(operands, 0);
		}

		@Override
		protected ExecuteMatch createMatch(int operandIndex, int parameterIndex) {
			// The first operand has no literal before it, so it is never matched.
			if (operandIndex == 0 || !(operands.get(operandIndex - 1) instanceof StringLiteral before)
					|| !before.getLiteralValue()
						.endsWith("=")) { //$NON-NLS-1$
				return null;
			}
			return new ExecuteMatch(operands.get(operandIndex), before, null, null, parameterIndex);
		}
	}
}
