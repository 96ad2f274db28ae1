package eu.zaldevex.core;

import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.BodyDeclaration;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ExpressionStatement;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.InfixExpression;
import org.eclipse.jdt.core.dom.Initializer;
import org.eclipse.jdt.core.dom.LambdaExpression;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.NumberLiteral;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.StringLiteral;
import org.eclipse.jdt.core.dom.rewrite.ListRewrite;

import eu.zaldevex.rules.api.AbstractImportRewriteVisitor;
import eu.zaldevex.rules.api.AnnotationMatcher;
import eu.zaldevex.rules.api.NodeUtils;

/**
 * Abstract super class for rule families executing a
 * {@link java.sql.Statement}.
 *
 */
public abstract class ExecuteStatementRule extends AbstractImportRewriteVisitor {
	
	protected static final String EXECUTE_METHOD = "execute"; //$NON-NLS-1$
	
	protected static final String EXECUTE_QUERY_METHOD = "executeQuery"; //$NON-NLS-1$

	protected static final String EXECUTE_UPDATE_METHOD = "executeUpdate"; //$NON-NLS-1$

	/**
	 * Retrieves the argument of the given {@code call}, if its type is
	 * {@link java.lang.String}.
	 * 
	 * @param call
	 *            the method call whose argument is retrieved
	 * @return the argument, if its type is {@code java.lang.String},
	 *         {@code null} otherwise
	 */
	protected Expression getStringArgument(MethodInvocation call) {
		// Non-String arguments give null, just as a missing argument does.
		return NodeUtils.findSingleArgument(call)
			.filter(arg -> AnnotationMatcher.isContentOfType(arg.resolveTypeBinding(), String.class.getName()))
			.orElse(null);
	}

	/**
	 * Checks whether the given {@code call} calls one of the methods starting a
	 * query.
	 * 
	 * @param call
	 *            the method call to be checked
	 * @return {@code true}, if the call is a method call with the name
	 *         {@code execute}, {@code executeQuery} or {@code executeUpdate},
	 *         {@code false} otherwise
	 */
	protected boolean isExecuteCall(MethodInvocation call) {
		String name = call.getName().getIdentifier();
		// Only the name is compared here; the receiver and the declaring class are checked in
		// getExecutedSql.
		if(!EXECUTE_METHOD.equals(name) && !EXECUTE_QUERY_METHOD.equals(name) && !EXECUTE_UPDATE_METHOD.equals(name)) {
			return false;
		}
		return true;
	}

	/**
	 * Checks the given {@code type} against {@link java.sql.Statement}.
	 * 
	 * @param type
	 *            the type to be checked
	 * @return {@code true}, if the type matches {@code java.sql.Statement},
	 *         {@code false} otherwise
	 */
	protected boolean isStatementType(ITypeBinding type) {
		return AnnotationMatcher.isContentOfType(type, Statement.class.getName());
	}

	/**
	 * Checks the declaring class of the given {@code method} against
	 * {@link java.sql.Statement}.
	 * 
	 * @param method
	 *            the method to be checked
	 * @return {@code true}, if the declaring class of the method matches
	 *         {@code java.sql.Statement}, {@code false} otherwise
	 */
	protected boolean isStatementMethod(IMethodBinding method) {
		if(method == null) {
			return false;
		}
		ITypeBinding declaringClass = method.getDeclaringClass();
		return AnnotationMatcher.isContentOfType(declaringClass, Statement.class.getName());
	}

	/**
	 * If the given {@code call} is a method call to one of the execute methods
	 * of {@link java.sql.Statement}, this method retrieves the executed String
	 * containing the SQL query.
	 * 
	 * @param call
	 *            the method call to be analyzed
	 * @return the String argument of the method call as {@link Expression} if
	 *         the call is valid, {@code null} otherwise
	 */
	protected Expression getExecutedSql(MethodInvocation call) {
		// The cheap name test runs first. An unqualified call, an unresolved method, and a
		// receiver or declaring class other than Statement all give null.
		if(!isExecuteCall(call)) {
			return null;
		}
		Expression expression = call.getExpression();
		if(expression == null) {
			return null;
		}
		ITypeBinding type = expression.resolveTypeBinding();
		if(!isStatementType(type)) {
			return null;
		}
		IMethodBinding method = call.resolveMethodBinding();
		if(!isStatementMethod(method)) {
			return null;
		}
		return getStringArgument(call);
	}

	
	/**
	 * Override point for changing the literal text. The default returns it unchanged, and
	 * replaceLiteralValue then records no edit.
	 */
	protected String getPrimaryValue(ExecuteMatch match) {
		StringLiteral literal = match.getPrimaryLiteral();
		return literal.getLiteralValue();
	}
	
	protected String getSecondaryValue(ExecuteMatch match) {
		StringLiteral literal = match.getSecondaryLiteral();
		return literal.getLiteralValue();
	}
	
	private void replaceLiteralValue(StringLiteral literal, String value) {
		// An unchanged value records no replacement, so the literal keeps its original source
		// form.
		if(value.equals(literal.getLiteralValue())) {
			return;
		}
		StringLiteral replacement = this.astRewrite.getAST().newStringLiteral();
		replacement.setLiteralValue(value);
		this.astRewrite.replace(literal, replacement, null);
	}
	
	protected void rewriteMatches(List<ExecuteMatch> matches) {
		for(ExecuteMatch match : matches) {
			StringLiteral primaryLiteral = match.getPrimaryLiteral();
			String primaryValue = getPrimaryValue(match);
			replaceLiteralValue(primaryLiteral, primaryValue);
			StringLiteral secondaryLiteral = match.getSecondaryLiteral();
			if(secondaryLiteral != null) {
				String secondaryValue = getSecondaryValue(match);
				replaceLiteralValue(secondaryLiteral, secondaryValue);
			}
			Expression oldExpression = match.getMatchedExpression();
			// When the matched expression is the right-hand side of an assignment, the
			// assignment's parent is removed, not just the expression. Removing only the
			// expression would leave an assignment with nothing on its right-hand side.
			if(oldExpression.getLocationInParent() == Assignment.RIGHT_HAND_SIDE_PROPERTY) {
				Assignment assignment = (Assignment) oldExpression.getParent();
				this.astRewrite.remove(assignment.getParent(), null);
			} else {
				this.astRewrite.remove(oldExpression, null);
			}
		}
	}
	
	/**
	 * Builds one call per match in list order: the target, the match's method name, the parameter
	 * index, then the matched expression. For example, index 2 gives "target.method(2, expr);".
	 */
	protected List<ExpressionStatement> createCallStatements(List<ExecuteMatch> matches, SimpleName targetName) {
		List<ExpressionStatement> statements = new ArrayList<>();
		AST ast = this.astRewrite.getAST();
		for(ExecuteMatch match : matches) {
			Expression oldExpression = match.getMatchedExpression();
			String method = match.getExecuteMethodName();
			SimpleName newTargetName = (SimpleName) this.astRewrite.createCopyTarget(targetName);
			MethodInvocation newInvocation = ast.newMethodInvocation();
			newInvocation.setExpression(newTargetName);
			newInvocation.setName(ast.newSimpleName(method));
			int parameterIndex = match.getParameterIndex();
			NumberLiteral newParameterNode = ast.newNumberLiteral();
			newParameterNode.setToken(String.valueOf(parameterIndex));
			// The copy target moves the original expression when rewriteMatches also removes it.
			Expression newString = (Expression) this.astRewrite.createCopyTarget(oldExpression);
			List<Expression> newArguments = newInvocation.arguments();
			newArguments.add(newParameterNode);
			newArguments.add(newString);
			ExpressionStatement newStatement = ast.newExpressionStatement(newInvocation);
			statements.add(newStatement);
		}
		return statements;
	}
	
	/**
	 * The matched expression's enclosing statement must sit directly in a Block; otherwise the
	 * cast fails.
	 */
	protected void insertStatementsAfter(Expression oldExpression, List<ExpressionStatement> statements) {
		org.eclipse.jdt.core.dom.Statement matchedStatement = NodeUtils
			.getSpecificAncestor(oldExpression, org.eclipse.jdt.core.dom.Statement.class);
		Block parent = (Block) matchedStatement.getParent();
		ListRewrite newStatementsRewrite = this.astRewrite.getListRewrite(parent, Block.STATEMENTS_PROPERTY);
		// The caller's list is copied so that it is not reversed.
		List<ExpressionStatement> sortedNewStatements = new ArrayList<>(statements);
		// Each insert goes directly after the same anchor, so inserting c, b, then a after S gives
		// "S a b c", which keeps the original order.
		Collections.reverse(sortedNewStatements);
		sortedNewStatements.forEach(clone -> newStatementsRewrite.insertAfter(clone, matchedStatement, null));
	}
	
	/**
	 * Walks up from the call. The nearest lambda with a block body wins over the declaration; a
	 * lambda with an expression body gives null. Only methods and initializers give a body, and an
	 * abstract method gives null.
	 */
	protected Block findEnclosingBody(MethodInvocation execute) {
		BodyDeclaration declaration = NodeUtils.getSpecificAncestor(execute, BodyDeclaration.class);
		ASTNode nextParent = execute.getParent();
		while(nextParent != null) {
			if(nextParent == declaration) {
				if(nextParent.getNodeType() == ASTNode.METHOD_DECLARATION) {
					MethodDeclaration method = (MethodDeclaration) nextParent;
					return method.getBody();
				} else if(nextParent.getNodeType() == ASTNode.INITIALIZER) {
					Initializer initializer = (Initializer) nextParent;
					return initializer.getBody();
				} else {
					return null;
				}
			} else if(nextParent.getNodeType() == ASTNode.LAMBDA_EXPRESSION) {
				LambdaExpression lambda = (LambdaExpression) nextParent;
				ASTNode body = lambda.getBody();
				if(body.getNodeType() == ASTNode.BLOCK) {
					return (Block) body;
				} else {
					return null;
				}
			}
			nextParent = nextParent.getParent();
		}
		return null;
	}

	/**
	 * An infix expression is split directly, and a simple name is resolved through
	 * NameOperandResolver. Anything else, or a name that cannot be resolved, gives an empty list.
	 */
	protected List<Expression> splitOperands(Expression expression) {
		if(expression.getNodeType() == Expression.INFIX_EXPRESSION) {
			InfixExpression infix = (InfixExpression) expression;
			OperandCollector collector = new OperandCollector();
			collector.collect(infix);
			return collector.getOperands();
		} else if(expression.getNodeType() == Expression.SIMPLE_NAME){
			NameOperandResolver resolver = new NameOperandResolver((SimpleName) expression);
			OperandCollector collector = resolver.resolve();
			if(collector != null) {
				return collector.getOperands();
			}
		}
		return Collections.emptyList();
	}
	
}
