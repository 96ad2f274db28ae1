package eu.zaldevex.core;

import java.util.Collections;
import java.util.List;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.InfixExpression;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.PostfixExpression;
import org.eclipse.jdt.core.dom.PrefixExpression;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.StringLiteral;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.VariableDeclarationStatement;

import eu.zaldevex.rules.api.AnnotationMatcher;
import eu.zaldevex.rules.api.AstNodeFactory;
import eu.zaldevex.rules.api.NameUsageFinder;

/**
 * Turns a {@link java.sql.Statement} that executes concatenated SQL into a
 * {@link java.sql.PreparedStatement}: each quoted value becomes a {@code ?} parameter set with
 * {@code setString}.
 */
public class UseParameterizedQueryMatcher extends ExecuteStatementRule {

	private static final String PREPARED_STATEMENT = "java.sql.PreparedStatement"; //$NON-NLS-1$

	private List<ExecuteMatch> matches = Collections.emptyList();

	@Override
	public boolean visit(CompilationUnit unit) {
		boolean visit = super.visit(unit);
		addImport(unit, PREPARED_STATEMENT);
		return visit;
	}

	@Override
	public boolean visit(MethodInvocation invocation) {
		Expression sql = getExecutedSql(invocation);
		if (sql == null || !(invocation.getExpression() instanceof SimpleName statementName)) {
			return true;
		}
		List<Expression> operands = splitOperands(sql);
		VariableDeclarationStatement declaration = VariableNodes.findVariableStatement(statementName);
		Block body = findEnclosingBody(invocation);
		if (declaration == null || body == null || declaration.fragments()
			.size() != 1 || !(declaration.getParent() instanceof Block) || !isWithin(declaration, body)
				|| declaration.getStartPosition() > invocation.getStartPosition()) {
			return true;
		}
		VariableDeclarationFragment fragment = (VariableDeclarationFragment) declaration.fragments()
			.get(0);
		if (!(fragment.getInitializer() instanceof MethodInvocation creation) || !"createStatement".equals(creation //$NON-NLS-1$
			.getName()
			.getIdentifier()) || !creation.arguments()
				.isEmpty()
				|| creation.getExpression() == null) {
			return true;
		}
		// The query must be complete where the statement is created, since it is prepared there.
		if (operands.stream()
			.anyMatch(operand -> !isWithin(operand, invocation)
					&& operand.getStartPosition() + operand.getLength() > declaration.getStartPosition())) {
			return true;
		}
		NameUsageFinder usages = new NameUsageFinder(fragment.getName());
		body.accept(usages);
		List<ExecuteMatch> found = new QuotedValueScanner(operands).collectMatches();
		if (usages.getUsages()
			.size() != 2 || found.isEmpty() || !operands.stream()
				.allMatch(operand -> isDeclaredBefore(operand, declaration, invocation))) {
			return true;
		}
		rewriteQuery(found, creation, fragment.getName());
		AST ast = invocation.getAST();
		astRewrite.replace(declaration.getType(), ast.newSimpleType(createTypeName(PREPARED_STATEMENT, declaration)),
				null);
		MethodInvocation prepare = AstNodeFactory.createMethodInvocation(ast,
				(Expression) astRewrite.createMoveTarget(creation.getExpression()), ast.newSimpleName("prepareStatement"), //$NON-NLS-1$
				(Expression) astRewrite.createMoveTarget(sql));
		astRewrite.replace(creation, prepare, null);
		onRewrite();
		reportFinding(invocation);
		return true;
	}

	/**
	 * Called for each execute call that was rewritten; does nothing here.
	 */
	public void reportFinding(MethodInvocation executeCall) {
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
	 * Puts the placeholders into the query's literals and sets each value, in order, on the target
	 * right after the statement of the anchor.
	 */
	protected void rewriteQuery(List<ExecuteMatch> found, Expression anchor, SimpleName target) {
		matches = found;
		rewriteMatches(matches);
		removeEmptyLiterals();
		insertStatementsAfter(anchor, createCallStatements(matches, target));
	}

	/**
	 * @return the placeholder that replaces the quote before the match's value
	 */
	protected String getPlaceholder(ExecuteMatch match) {
		return "?"; //$NON-NLS-1$
	}

	/**
	 * @return the match of a String value between two quoted literals, set with {@code setString},
	 *         or null
	 */
	protected ExecuteMatch createValueMatch(Expression value, StringLiteral before, StringLiteral after,
			int parameterIndex) {
		if (!AnnotationMatcher.isContentOfType(value.resolveTypeBinding(), String.class.getName())) {
			return null;
		}
		return new ExecuteMatch(value, before, after, "setString", parameterIndex); //$NON-NLS-1$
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
				value = value.substring(0, value.length() - 1) + getPlaceholder(match);
			}
		}
		for (ExecuteMatch match : matches) {
			if (match.getSecondaryLiteral() == literal) {
				value = value.substring(1);
			}
		}
		return value;
	}

	private static boolean isWithin(ASTNode node, ASTNode ancestor) {
		for (ASTNode current = node; current != null; current = current.getParent()) {
			if (current == ancestor) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The query is prepared and its values are set right after the statement is created, so the
	 * locals they read must be declared before it and not written between it and the execute call.
	 */
	private static boolean isDeclaredBefore(Expression value, ASTNode statement, ASTNode execute) {
		boolean[] declaredLater = { false };
		value.accept(new ASTVisitor() {
			@Override
			public boolean visit(SimpleName name) {
				if (name.resolveBinding() instanceof IVariableBinding variable && !variable.isField()) {
					ASTNode declaration = ((CompilationUnit) name.getRoot()).findDeclaringNode(variable);
					declaredLater[0] |= declaration != null && declaration.getStartPosition() > statement.getStartPosition();
					NameUsageFinder usages = new NameUsageFinder(name);
					statement.getParent()
						.accept(usages);
					declaredLater[0] |= usages.getUsages()
						.stream()
						.anyMatch(usage -> usage.getStartPosition() > statement.getStartPosition()
								&& usage.getStartPosition() < execute.getStartPosition() && isWritten(usage));
				}
				return true;
			}
		});
		return !declaredLater[0];
	}

	/**
	 * @return true when the name is assigned, incremented or decremented
	 */
	private static boolean isWritten(SimpleName name) {
		return name.getLocationInParent() == Assignment.LEFT_HAND_SIDE_PROPERTY
				|| name.getLocationInParent() == PostfixExpression.OPERAND_PROPERTY
				|| name.getParent() instanceof PrefixExpression prefix && (prefix.getOperator() == PrefixExpression.Operator.INCREMENT
						|| prefix.getOperator() == PrefixExpression.Operator.DECREMENT);
	}

	/**
	 * Matches each value between a literal ending with a quote and one starting with a quote, as
	 * {@link #createValueMatch} accepts it.
	 */
	class QuotedValueScanner extends QuotedLiteralScanner {

		QuotedValueScanner(List<Expression> operands) {
			super(operands);
		}

		@Override
		protected ExecuteMatch createMatch(int operandIndex, int parameterIndex) {
			StringLiteral before = findQuotedBefore(operandIndex);
			StringLiteral after = findQuotedAfter(operandIndex);
			if (before == null || after == null) {
				return null;
			}
			return createValueMatch(operands.get(operandIndex), before, after, parameterIndex);
		}
	}
}
