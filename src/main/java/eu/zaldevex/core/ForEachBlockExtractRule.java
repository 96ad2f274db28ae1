/*
 * Rewrites a forEach, on a collection or a stream, whose block lambda holds a declaration that
 * DeclarationBlockAnalyzer accepts. The assigned value moves into a map call, and the forEach
 * lambda then takes the declared variable as its parameter. visit checks the call and lets the
 * analyzer split the block into the value and the remaining statements. It then queues several
 * edits on the shared astRewrite. processedStatements holds statements already handled in the
 * current compilation unit so that findEnclosingStatement can walk past them, and endVisit empties
 * it before the next unit.
 */
package eu.zaldevex.core;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ExpressionStatement;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.LambdaExpression;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.Statement;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.rewrite.ListRewrite;

/**
 * Refactors the following code:
 * 
 * <pre>
 * <code>
 * List<List<String>> nested = new ArrayList<>();
 * nested.forEach(l -> {
 * 	List<String> stringList = l;
 * 	System.out.println(stringList);
 * });
 * </code>
 * </pre>
 * 
 * Into:
 * 
 * <pre>
 * <code>
 * List<List<String>> nested = new ArrayList<>();
 * nested.stream().map(l -> l).forEach(stringList -> {
 * 	System.out.println(stringList);
 * });
 * </code>
 * </pre>
 * 
 *
 */
public class ForEachBlockExtractRule extends StreamForEachMatcher implements MethodCallTracker {

	/*
	 * Used to keep track of the expression statements or nodes which are already (in the process of) refactored.
	 */
	private List<Statement> processedStatements = new ArrayList<>();

	@Override
	public void endVisit(CompilationUnit node) {
		// Cleared per compilation unit so statements from one unit never affect the
		// enclosing-statement search in the next.
		processedStatements.clear();
		super.endVisit(node);
	}

	public boolean visit(MethodInvocation forEachInvocation) {
		// Set when the receiver is a collection, which has no map method, so a stream() call is
		// inserted before map; a stream receiver is used as it is.
		boolean isCollection = false;
		if (isCollectionForEach(forEachInvocation)) {
			isCollection = true;
		} else if (!isStreamForEach(forEachInvocation)) {
			return true;
		}

		if (hasRawTypeReceiver(forEachInvocation)) {
			return true;
		}

		LambdaExpression lambda = eu.zaldevex.rules.api.NodeUtils.findSingleInvocationArgument(forEachInvocation, LambdaExpression.class).orElse(null);
		if (lambda == null) {
			return true;
		}

		SimpleName lambdaName = getLambdaParameterName(lambda).orElse(null);
		Block lambdaBlock = getLambdaBlock(lambda);

		// Expression-bodied lambdas are not handled, and returning false here also skips visiting
		// the children of this call.
		if (lambdaBlock == null) {
			return false;
		}


		DeclarationBlockAnalyzer analyzer = new DeclarationBlockAnalyzer(lambdaName, lambdaBlock, astRewrite);

		if (!analyzer.isConvertible()) {
			return true;
		}

		// Checked before any edit is queued, so a rejected variable type leaves the code
		// untouched.
		if (isUnsupportedType(analyzer.getVariableType())) {
			return true;
		}

		ASTNode value = analyzer.getValueNode();
		ASTNode rest = analyzer.getRestNode();	
		SimpleName variableName = analyzer.getVariableName();
				
		// Registered before findEnclosingStatement runs, so if this statement encloses the
		// invocation, the search walks past it to the next ExpressionStatement further up.
		processedStatements.add(analyzer.getExpressionStatement());
		
		Expression receiver = forEachInvocation.getExpression();
		AST ast = forEachInvocation.getAST();
		MethodInvocation mapInvocation = ast.newMethodInvocation();
		mapInvocation.setName(ast.newSimpleName(analyzer.getMapMethodName()));
		if (isCollection) {
			MethodInvocation streamInvocation = ast.newMethodInvocation();
			streamInvocation.setName(ast.newSimpleName("stream")); //$NON-NLS-1$
			streamInvocation.setExpression((Expression) astRewrite.createCopyTarget(receiver));
			mapInvocation.setExpression(streamInvocation);
		} else {
			mapInvocation.setExpression((Expression) astRewrite.createCopyTarget(receiver));
		}

		ListRewrite listRewrite = astRewrite.getListRewrite(mapInvocation, MethodInvocation.ARGUMENTS_PROPERTY);
		// The map lambda is a full copy of the original, so it keeps the original parameter (and
		// any declared type) and only its body becomes the extracted value; for nested.forEach(l
		// -> { List<String> stringList = l; ... }) this gives map(l -> l).
		LambdaExpression copyLambdaExpression = copyLambdaWithBody(ast, value, lambda);
		listRewrite.insertFirst(copyLambdaExpression, null);

		// Three edits on one call: the receiver becomes receiver[.stream()].map(...), the block
		// becomes the remaining statements, and the parameter name becomes the extracted variable
		// name, giving forEach(stringList -> { ... }).
		astRewrite.replace(receiver, mapInvocation, null);
		astRewrite.replace(lambdaBlock, rest, null);

		// the lambda parameter takes the name of the extracted variable
		astRewrite.replace(lambdaName, variableName, null);
		
		LambdaUtils.replaceWithStatements(getCommentRewriter(), analyzer, findEnclosingStatement(forEachInvocation));
		onTrackedCall(forEachInvocation);
		onRewrite();


		Type oldType = LambdaUtils.getParameterType(lambda).orElse(null);
		// Only lambdas with an explicitly typed parameter need this: for a primitive variable type
		// the whole parameter declaration is replaced by the bare name, otherwise the parameter's
		// type becomes the declared variable type and gains its modifier.
		if (oldType != null) {
			Type newVarType = analyzer.getVariableType();
			if (newVarType.isPrimitiveType()){
				astRewrite.replace((ASTNode) lambda.parameters().get(0), analyzer.getVariableName(), null);
			} else {
				astRewrite.replace(oldType, newVarType, null);
				
				// copy the modifier of the extracted declaration to the lambda parameter
				LambdaUtils.addParameterModifier(lambda, analyzer.getModifier(), astRewrite);
			}
			
		}
		return true;
	}

	private boolean hasRawTypeReceiver(MethodInvocation forEachInvocation) {
		Expression target = forEachInvocation.getExpression();
		// An unqualified forEach or an unresolved binding is treated as not raw, so the rule goes
		// on.
		if (target == null) {
			return false;
		}
		ITypeBinding targetTypeBinding = target.resolveTypeBinding();
		if (targetTypeBinding == null) {
			return false;
		}

		if (targetTypeBinding.isRawType()) {
			return true;
		}

		return false;
	}

	private Statement findEnclosingStatement(MethodInvocation forEachInvocation) {
		ExpressionStatement enclosingStatement = eu.zaldevex.rules.api.NodeUtils.getSpecificAncestor(forEachInvocation, ExpressionStatement.class);
		// Walks outward through nested ExpressionStatements and returns null when none exists or
		// every enclosing one has already been processed.
		while (enclosingStatement != null && processedStatements.contains(enclosingStatement)) {
			enclosingStatement = eu.zaldevex.rules.api.NodeUtils.getSpecificAncestor(enclosingStatement, ExpressionStatement.class);
		}

		return enclosingStatement;
	}

	private LambdaExpression copyLambdaWithBody(AST ast, ASTNode nodeToMove, LambdaExpression lambda) {
		// copySubtree into the rewrite's AST yields an unparented copy, so its body can be swapped
		// without touching the original lambda.
		LambdaExpression copy = (LambdaExpression) ASTNode.copySubtree(ast, lambda);
		copy.setBody(nodeToMove);
		return copy;

	}

	/**
	 * Returns null for an expression-bodied lambda, which visit treats as no match.
	 */
	private Block getLambdaBlock(LambdaExpression lambda) {
		ASTNode body = lambda.getBody();
		if (ASTNode.BLOCK != body.getNodeType()) {
			return null;
		}
		return (Block) body;
	}

}
