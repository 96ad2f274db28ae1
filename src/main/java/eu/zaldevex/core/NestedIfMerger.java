/*
 * Merges an else-less if whose body is just another else-less if, possibly through several levels,
 * into one if whose conditions are joined with &&; only the innermost body is kept.
 * visit(IfStatement) collects the chain and builds the conjunction. The conjunction goes straight
 * into the condition only when there are exactly two conditions and ConditionAnalyzer finds both
 * simple. Otherwise it goes into a boolean flag declared before the if and named condition,
 * condition1 and so on. IdentifierScope tracks names per scope to avoid clashes, and the endVisit
 * methods clear it as units, types and bodies end.
 */
package eu.zaldevex.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.Comment;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.IfStatement;
import org.eclipse.jdt.core.dom.InfixExpression;
import org.eclipse.jdt.core.dom.Initializer;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.PrimitiveType;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.Statement;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.VariableDeclarationStatement;

import eu.zaldevex.rules.api.AbstractASTRuleVisitor;
import eu.zaldevex.rules.api.AstNodeFactory;
import eu.zaldevex.rules.api.CommentRewriter;
import eu.zaldevex.rules.api.ConditionAnalyzer;
import eu.zaldevex.rules.api.IdentifierScope;
import eu.zaldevex.rules.api.NodeUtils;

public class NestedIfMerger extends AbstractASTRuleVisitor implements NestedIfRule {
	/**
	 * Base name of the flag variable; createUniqueConditionName appends 1, 2, ... when it is
	 * taken.
	 */
	private static final String conditionName = "condition"; //$NON-NLS-1$

	/**
	 * Lives across the whole traversal, so a second flag in the same scope gets a distinct name.
	 */
	private IdentifierScope nodeTracker = new IdentifierScope();

	@Override
	public boolean visit(IfStatement ifStatement) {
		// Joining conditions would change when an outer else runs, so such ifs are left alone.
		if (ifStatement.getElseStatement() != null) {
			return true;
		}
		List<IfStatement> nestedIfs = collectNestedIfs(ifStatement.getThenStatement());
		if (nestedIfs.isEmpty()) {
			return true;
		}
		// For `if (a) { if (b) { if (c) { f(); } } }`, nestedIfs is [if (b), if (c)] and
		// lastIfBlock is `{ f(); }`.
		IfStatement lastIf = nestedIfs.get(nestedIfs.size() - 1);
		Statement lastIfBlock = lastIf.getThenStatement();
		if (needsFlagVariable(ifStatement, nestedIfs)) {
			/*
			 * If statement must be surrounded by a block
			 */
			Block parentBlock = NodeUtils.getSpecificAncestor(ifStatement, Block.class);
			// The declaration is inserted into the statement list just before the if, so an if
			// that is, for example, a direct loop body or an else branch is skipped.
			if (parentBlock != ifStatement.getParent()) {
				return true;
			}
			/*
			 * Remember the identifiers of the enclosing scope before the flag
			 * variable is introduced.
			 */
			ASTNode trackerNodeBeforeFlagVar = nodeTracker.findEnclosingScope(ifStatement)
					.orElse(null);

			nodeTracker.storeIdentifiers(trackerNodeBeforeFlagVar);
			String flagVariableName = createUniqueConditionName();
			AST ast = ifStatement.getAST();

			// For the three-level example this gives `boolean condition = a && b && c;` before `if
			// (condition) { f(); }`.
			Expression conditionalAnd = buildConditionalAnd(ifStatement, nestedIfs);
			VariableDeclarationFragment fragment = ast.newVariableDeclarationFragment();
			fragment.setName(ast.newSimpleName(flagVariableName));
			fragment.setInitializer(conditionalAnd);
			VariableDeclarationStatement declaration = ast.newVariableDeclarationStatement(fragment);
			declaration.setType(ast.newPrimitiveType(PrimitiveType.BOOLEAN));
			astRewrite.getListRewrite(parentBlock, Block.STATEMENTS_PROPERTY)
				.insertBefore(declaration, ifStatement, null);
			SimpleName name = ast.newSimpleName(flagVariableName);
			astRewrite.replace(ifStatement.getExpression(), name, null);

			// Registers the new name so a later merge in the same scope gets condition1 rather
			// than a duplicate.
			nodeTracker.addIdentifier(trackerNodeBeforeFlagVar, flagVariableName);
		} else {
			/*
			 * The expression can be replaced directly.
			 */
			Expression conditionalAnd = buildConditionalAnd(ifStatement, nestedIfs);
			// For example, `if (a) { if (b) {...} }` with simple a and b becomes `if (a && b)
			// {...}`.
			astRewrite.replace(ifStatement.getExpression(), conditionalAnd, null);
		}

		/*
		 * the content of the last nested if is copied into this one.
		 */
		astRewrite.replace(ifStatement.getThenStatement(), astRewrite.createCopyTarget(lastIfBlock), null);

		// Only comments are handled here; the nested ifs disappear with the replaced then-branch.
		removeSharedNodes(ifStatement, nestedIfs, lastIfBlock);
		reportCollapsibleIf(ifStatement);
		onRewrite();
		return true;
	}

	@SuppressWarnings("unchecked")
	private void removeSharedNodes(IfStatement ifStatement, List<IfStatement> nestedIfs, Statement lastIfBlock) {
		/*
		 * Saves the comments of the then-statement which are neither part of the
		 * moved body nor of the merged conditions.
		 */
		CommentRewriter commentRewriter = getCommentRewriter();
		// Copied into a new list so removeAll changes only this local list.
		List<Comment> ownComments = new ArrayList<>(commentRewriter.findRelatedComments(ifStatement.getThenStatement()));

		List<Comment> sharedComments = new ArrayList<>();
		sharedComments.addAll(commentRewriter.findRelatedComments(lastIfBlock));
		sharedComments.addAll(commentRewriter.findRelatedComments(ifStatement.getExpression()));

		sharedComments.addAll(nestedIfs.stream()
			.map(IfStatement::getExpression)
			.map(commentRewriter::findRelatedComments)
			.flatMap(Collection::stream)
			.collect(Collectors.toList()));

		ownComments.removeAll(sharedComments);
		commentRewriter.saveBeforeStatement(ifStatement, ownComments);
	}

	/**
	 * Returns false only for exactly two conditions that are both simple; three or more
	 * conditions, or any complex one, need a flag.
	 */
	private boolean needsFlagVariable(IfStatement ifStatement, List<IfStatement> nestedIfs) {
		if (nestedIfs.size() > 1) {
			return true;
		}
		Expression firstExpression = ifStatement.getExpression();
		if (!ConditionAnalyzer.isSimpleCondition(firstExpression)) {
			return true;
		}

		return !nestedIfs.stream()
			.map(IfStatement::getExpression)
			.allMatch(ConditionAnalyzer::isSimpleCondition);

	}

	@Override
	public void endVisit(CompilationUnit node) {
		nodeTracker.clearCompilationUnitScope(node);
		super.endVisit(node);
	}

	@Override
	public void endVisit(TypeDeclaration typeDeclaration) {
		nodeTracker.clearTypeScope(typeDeclaration);
	}

	@Override
	public void endVisit(MethodDeclaration methodDeclaration) {
		nodeTracker.clearBodyScope(methodDeclaration);
	}

	@Override
	public void endVisit(FieldDeclaration fieldDeclaration) {
		nodeTracker.clearBodyScope(fieldDeclaration);
	}

	@Override
	public void endVisit(Initializer initializer) {
		nodeTracker.clearBodyScope(initializer);
	}

	/**
	 * Counts upward until IdentifierScope reports the name free; if condition and condition1 are
	 * taken, it returns condition2.
	 */
	private String createUniqueConditionName() {
		int counter = 1;
		String name = conditionName;
		while (nodeTracker.isInScope(name)) {
			name = conditionName + counter;
			counter++;
		}
		return name;
	}

	/**
	 * The outer condition becomes the first operand and the first nested condition the second, and
	 * the rest become extended operands of one && infix. remove(0) cannot fail, since visit only
	 * calls this with a non-empty chain.
	 */
	private Expression buildConditionalAnd(IfStatement ifStatement, List<IfStatement> nestedIfs) {
		Expression expression = ifStatement.getExpression();

		List<Expression> conditionalExpressions = new ArrayList<>();
		conditionalExpressions.addAll(nestedIfs.stream()
			.map(IfStatement::getExpression)
			.map(this::copyConditionOperand)
			.collect(Collectors.toList()));

		AST ast = ifStatement.getAST();
		Expression firstOperand = copyConditionOperand(expression);
		Expression secondOperand = conditionalExpressions.remove(0);
		return AstNodeFactory.createInfixExpression(ast, InfixExpression.Operator.CONDITIONAL_AND, firstOperand,
				secondOperand, conditionalExpressions);
	}

	/*
	 * The copied expression is put in parenthesis only if it consists of
	 * disjunctions and/or conjunctions, or is a conditional or an assignment.
	 */
	private Expression copyConditionOperand(Expression expression) {
		Expression copyTarget = (Expression) astRewrite.createCopyTarget(expression);
		// Conditional and assignment expressions bind more loosely than &&, so leaving them bare
		// would regroup the merged condition.
		if (expression.getNodeType() == ASTNode.CONDITIONAL_EXPRESSION || expression.getNodeType() == ASTNode.ASSIGNMENT) {
			return AstNodeFactory.createParenthesizedExpression(expression.getAST(), copyTarget);
		}
		if (expression.getNodeType() != ASTNode.INFIX_EXPRESSION) {
			return copyTarget;
		}
		InfixExpression.Operator operator = ((InfixExpression) expression).getOperator();
		// Wrapping keeps grouping under &&: a bare `a || b` joined with c would read `a || b &&
		// c`, which binds as `a || (b && c)`.
		boolean includesSpecialPrecedence = InfixExpression.Operator.CONDITIONAL_OR == operator
				|| InfixExpression.Operator.OR == operator || InfixExpression.Operator.AND == operator;

		if (!includesSpecialPrecedence) {
			return copyTarget;
		}

		AST ast = expression.getAST();
		return AstNodeFactory.createParenthesizedExpression(ast, copyTarget);
	}

	/*
	 * Returns a list of all additional simple if statements in nested blocks. If
	 * these do not exist the list is empty.
	 */
	private List<IfStatement> collectNestedIfs(Statement statement) {
		// A then-branch counts if it is an if itself, or a block whose single statement NodeUtils
		// finds to be an if.
		IfStatement nested = null;
		if (statement.getNodeType() == ASTNode.IF_STATEMENT) {
			nested = (IfStatement) statement;
		} else if (statement.getNodeType() == ASTNode.BLOCK) {
			Block block = (Block) statement;
			nested = NodeUtils.findSingleBlockStatement(block, IfStatement.class)
				.orElse(null);
		}
		if (nested == null) {
			return Collections.emptyList();
		}

		/*
		 * Nested if statements with an else branch cannot be merged.
		 */
		if (nested.getElseStatement() != null) {
			return Collections.emptyList();
		}

		Statement nestedBlock = nested.getThenStatement();
		List<IfStatement> list = new ArrayList<>();
		list.add(nested);
		// Recursion follows the nested then-branch, so the list runs outermost first; a deeper if
		// with an else returns empty, ending the chain at this level.
		list.addAll(collectNestedIfs(nestedBlock));
		return list;

	}
}
