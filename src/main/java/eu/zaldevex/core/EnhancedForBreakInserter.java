/*
 * Adds a `break` to enhanced for loops whose body is a single `if`, with no `else`, that only sets
 * a variable to a boolean literal, so the loop ends once the condition first holds. `visit` finds
 * the `if` through `getIfStatement`. It gives up when `mayHaveSideEffects` (helped by
 * `isImpureCall` and `isLiteral`) cannot rule out side effects in the condition, and checks the
 * assignment with `isBooleanAssignment`. It then either appends a `break` to the existing block or
 * replaces a lone statement with a new block. Each rewrite goes through `astRewrite` and is
 * reported through `onForEachIfBlock` or `onForEachIfStatement` and then `onRewrite`.
 */
package eu.zaldevex.core;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.BreakStatement;
import org.eclipse.jdt.core.dom.EnhancedForStatement;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ExpressionStatement;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.IfStatement;
import org.eclipse.jdt.core.dom.InfixExpression;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.ParenthesizedExpression;
import org.eclipse.jdt.core.dom.PrefixExpression;
import org.eclipse.jdt.core.dom.PrefixExpression.Operator;
import org.eclipse.jdt.core.dom.Statement;
import org.eclipse.jdt.core.dom.rewrite.ListRewrite;

public class EnhancedForBreakInserter extends eu.zaldevex.rules.api.AbstractASTRuleVisitor implements ForEachIfListener {
	
	/**
	 * Method names treated as free of side effects, but only for calls on a `Collection`-related
	 * type whose receiver and arguments are simple (see `isImpureCall`).
	 */
	private List<String> pureMethodNames = Collections.unmodifiableList(Arrays.asList(
			"isEmpty", 
			"contains", 
			"containsKey",
			"containsValue"));

	@Override
	public boolean visit(EnhancedForStatement node) {
		// for (type var : array|Iterable) {
		// 	if(<condition>) {
		// 		anotherVariable = true;
		// 	}
		// }
		IfStatement ifStatement = getIfStatement(node.getBody()).orElse(null);
		// Returning true still lets the visitor descend, so loops nested inside this one can be
		// rewritten.
		if (ifStatement == null || ifStatement.getElseStatement() != null) {
			return true;
		}

		// Returning false skips every child of this loop, so nested loops under a condition that
		// may have side effects are never examined.
		if (mayHaveSideEffects(ifStatement.getExpression())) {
			return false;
		}

		Statement thenStatement = ifStatement.getThenStatement();
		// The block must hold exactly one statement, e.g. `if (x) { found = true; }` becomes `if
		// (x) { found = true; break; }`.
		if (thenStatement.getNodeType() == ASTNode.BLOCK) {
			Block block = (Block) thenStatement;
			ExpressionStatement expressionStatement = eu.zaldevex.rules.api.NodeUtils.findSingleBlockStatement(block, ExpressionStatement.class).orElse(null);
			if (expressionStatement == null || !isBooleanAssignment(expressionStatement)) {
				return true;
			}

			BreakStatement breakStatement = node.getAST()
					.newBreakStatement();
			ListRewrite listRewrite = astRewrite.getListRewrite(block,
					Block.STATEMENTS_PROPERTY);
			listRewrite.insertLast(breakStatement, null);
			onForEachIfBlock(node, ifStatement, block);
			onRewrite();
		} else if (thenStatement.getNodeType() == ASTNode.EXPRESSION_STATEMENT) {
			ExpressionStatement expressionStatement = (ExpressionStatement) thenStatement;
			if (isBooleanAssignment(expressionStatement)) {
				// wrap the single statement into a block followed by a break
				AST ast = node.getAST();
				Block block = ast
					.newBlock();
				// The move target stands for the original statement's source, so the assignment
				// keeps its own text inside the new block.
				ExpressionStatement copyExpressionStatement = (ExpressionStatement) astRewrite.createMoveTarget(expressionStatement);
				BreakStatement breakStatement = ast
					.newBreakStatement();

				List<Statement> blockStmts = block.statements();
				blockStmts.add(copyExpressionStatement);
				blockStmts.add(breakStatement);

				astRewrite.replace(thenStatement, block, null);
				// The listener receives the original statement, not the move placeholder.
				onForEachIfStatement(node, ifStatement, expressionStatement);
				onRewrite();
			}
		}
		return true;
	}
	
	/**
	 * Only a target that does not name the loop element and the operators {@code =}, {@code |=}
	 * and {@code &=} qualify, so that repeating the assignment cannot change its result; the
	 * right-hand side must be a boolean literal.
	 */
	private boolean isBooleanAssignment(ExpressionStatement expressionStatement) {
		Expression expression = expressionStatement.getExpression();
		if (expression.getNodeType() != ASTNode.ASSIGNMENT) {
			return false;
		}
		Assignment assignment = (Assignment) expression;
		Assignment.Operator operator = assignment.getOperator();
		if (operator != Assignment.Operator.ASSIGN && operator != Assignment.Operator.BIT_OR_ASSIGN
				&& operator != Assignment.Operator.BIT_AND_ASSIGN) {
			return false;
		}
		// This helper is only reached from `visit`, with a statement inside the enhanced for loop
		// being visited, so an enclosing loop is found.
		EnhancedForStatement loop = eu.zaldevex.rules.api.NodeUtils.getSpecificAncestor(expressionStatement, EnhancedForStatement.class);
		// Collects uses of the loop variable's name on the left side; e.g. `flags[item] = true` is
		// rejected because each iteration writes a different target.
		eu.zaldevex.rules.api.NameUsageFinder elementUsages = new eu.zaldevex.rules.api.NameUsageFinder(loop.getParameter().getName());
		assignment.getLeftHandSide().accept(elementUsages);
		if (!elementUsages.getUsages().isEmpty()) {
			return false;
		}
		// A right side such as `found = x` is rejected, since its value may differ per iteration.
		if (assignment.getRightHandSide()
				.getNodeType() != ASTNode.BOOLEAN_LITERAL) {
			return false;
		}
		return true;
	}
	
	/**
	 * Retrieves an {@link IfStatement} if the {@link Statement} node is either an
	 * IfStatement itself or contains one inside a Block.
	 * 
	 * @param node
	 *            {@link Statement}
	 * @return {@link IfStatement}
	 */
	private Optional<IfStatement> getIfStatement(Statement node) {
		// A block yields an `if` only when that `if` is the block's single statement.
		if (node.getNodeType() == ASTNode.BLOCK) {
			return eu.zaldevex.rules.api.NodeUtils.findSingleBlockStatement((Block) node, IfStatement.class);
		}
		// Any other non-`if` body gives an empty `Optional`.
		return Optional.of(node)
			.filter(n -> n.getNodeType() == ASTNode.IF_STATEMENT)
			.map(IfStatement.class::cast);
	}
	
	/**
	 * Determines whether the given {@link Expression} might have side effects.
	 * 
	 * @param expression
	 *            the expression to check
	 * @return true if the expression might have side-effects.
	 */
	private boolean mayHaveSideEffects(Expression expression) {
		if (isLiteral(expression)) {
			return false;
		}
		
		// A bare variable read has no effect, while qualified names and field accesses fall
		// through to the final true.
		if (expression.getNodeType() == ASTNode.SIMPLE_NAME) {
			return false;
		}

		if (expression.getNodeType() == ASTNode.METHOD_INVOCATION) {
			return isImpureCall((MethodInvocation) expression);
		}
		if (expression.getNodeType() == ASTNode.INFIX_EXPRESSION) {
			InfixExpression infix = (InfixExpression) expression;
			// Extended operands hold the third and later operands of chains such as `a && b && c`,
			// so they are checked separately from left and right.
			return mayHaveSideEffects(infix.getLeftOperand()) || mayHaveSideEffects(infix.getRightOperand())
					|| eu.zaldevex.rules.api.NodeUtils.convertToTypedList(infix.extendedOperands(), Expression.class).stream().anyMatch(this::mayHaveSideEffects);
		}
		if (expression.getNodeType() == ASTNode.PARENTHESIZED_EXPRESSION) {
			return mayHaveSideEffects(((ParenthesizedExpression) expression).getExpression());
		}
		if (expression.getNodeType() == ASTNode.PREFIX_EXPRESSION) {
			PrefixExpression prefix = (PrefixExpression) expression;
			Operator operator = prefix.getOperator();
			// `++x` and `--x` modify their operand, while other prefix operators such as `!` or
			// `-` depend only on the operand.
			if (operator == Operator.INCREMENT || operator == Operator.DECREMENT) {
				return true;
			}
			return mayHaveSideEffects(prefix.getOperand());
		}
		// Any other kind of expression, such as an assignment, postfix, cast or field access, is
		// assumed to have side effects.
		return true;
	}

	private boolean isImpureCall(MethodInvocation methodInvocation) {
		Expression methodExpression = methodInvocation.getExpression();
		// The receiver must be absent or a plain name, e.g. `list.contains(x)` passes but
		// `getList().contains(x)` counts as impure.
		if(methodExpression != null && ASTNode.SIMPLE_NAME != methodExpression.getNodeType()) {
			return true;
		}
		
		
		List<Expression> argumentList = eu.zaldevex.rules.api.NodeUtils.convertToTypedList(methodInvocation.arguments(), Expression.class);
		// Literal or simple-name arguments mean no nested call or assignment can run while the
		// arguments are evaluated.
		boolean literalArguments = argumentList.stream().allMatch(e -> isLiteral(e) || ASTNode.SIMPLE_NAME == e.getNodeType());
		if(!literalArguments) {
			return true;
		} 
		
		IMethodBinding methodBinding = methodInvocation.resolveMethodBinding();
		// Without a binding the declaring type cannot be checked, so the call counts as impure.
		if(methodBinding == null) {
			return true;
		}
		ITypeBinding declaringClass = methodBinding.getDeclaringClass();
		
		List<String> stringTypes = Arrays.asList(
			Object.class.getName(),
			String.class.getName());
		// A declaring class matching `Object` or `String` makes the call count as free of side
		// effects whatever its name.
		if(eu.zaldevex.rules.api.AnnotationMatcher.isContentOfTypes(declaringClass, stringTypes)) {
			return false;
		}
				
		// Otherwise the declaring type must be, or relate to, `Collection`.
		if(!eu.zaldevex.rules.api.AnnotationMatcher.matchesAnyType(declaringClass, Collections.singletonList(Collection.class.getName())) && !eu.zaldevex.rules.api.AnnotationMatcher.isContentOfType(declaringClass, Collection.class.getName())) {
			return true;
		}
		
		String name = methodBinding.getName();
		// The name decides, e.g. `set.contains(k)` is pure while `set.add(k)` is impure.
		return !pureMethodNames.contains(name);
	}

	/**
	 * Determine whether this expression is a literal.
	 * 
	 * @param expression
	 *            The expression to check.
	 * @return True iff the <code>expression</code> is a literal.
	 */
	private static boolean isLiteral(Expression expression) {
		int nodeType = expression.getNodeType();
		// Type literals such as `String.class` count as literals too.
		if (nodeType == ASTNode.BOOLEAN_LITERAL || nodeType == ASTNode.NUMBER_LITERAL || nodeType == ASTNode.CHARACTER_LITERAL || nodeType == ASTNode.NULL_LITERAL || nodeType == ASTNode.STRING_LITERAL || nodeType == ASTNode.TYPE_LITERAL) {
			return true;
		}
		return false;
	}
}
