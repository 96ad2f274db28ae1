/*
 * Rewrites an Optional.ifPresent call whose block lambda first declares a variable from the
 * parameter and then uses it. The call becomes a map call that computes the value, followed by
 * ifPresent on the remaining statements. DeclarationBlockAnalyzer decides whether the block can be
 * split this way and supplies the value, the rest of the block, and the new variable's name, type
 * and modifier. The rewrite also moves the block's leftover statements through LambdaUtils and
 * adjusts an explicitly typed lambda parameter.
 */
package eu.zaldevex.core;

import java.util.Optional;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.LambdaExpression;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.Statement;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;

import eu.zaldevex.rules.api.NodeUtils;

public class IfPresentToMapRule extends OptionalPresenceRule implements LambdaChecker {

	public boolean visit(LambdaExpression lambda) {
		ASTNode body = lambda.getBody();
		if(body.getNodeType() != ASTNode.BLOCK) {
			return true;
		}
		
		Block block = (Block) body;
		// With fewer than two statements there is no declaration plus remainder to split.
		if(block.statements().size() < 2) {
			return true;
		}
		
		// Only a lambda passed directly as a method argument is considered, which makes the cast
		// of its parent to MethodInvocation valid.
		if(MethodInvocation.ARGUMENTS_PROPERTY != lambda.getLocationInParent()) {
			return true;
		}
		
		MethodInvocation optionalMi = (MethodInvocation) lambda.getParent();
		// A call without a receiver has no Optional to insert map on.
		if(optionalMi.getExpression() == null) {
			return true;
		}

		if(!isInvocationOn(optionalMi, Optional.class.getName(), "ifPresent")) {
			return true;
		}
		
		SimpleName parameterSimpleName = getParameterName(lambda).orElse(null);
		if(parameterSimpleName == null) {
			// Returning false stops the visit of this lambda's children when it declares no
			// parameter.
			return false;
		}
		DeclarationBlockAnalyzer analyzer = new DeclarationBlockAnalyzer(parameterSimpleName, block, astRewrite);
		if(analyzer.isConvertible()) {
			if(isUnsupportedType(analyzer.getVariableType())) {
				return true;
			}
			rewriteToMap(lambda, optionalMi, parameterSimpleName, analyzer);
		}
		
		return true;
	}

	private void rewriteToMap(LambdaExpression lambda, MethodInvocation optionalMi, SimpleName parameterSimpleName,
			DeclarationBlockAnalyzer analyzer) {
		ASTNode body = lambda.getBody();
		ASTNode map = analyzer.getValueNode();
		ASTNode rest = analyzer.getRestNode();
		SimpleName variableName = analyzer.getVariableName();
		
		Expression optional = optionalMi.getExpression();
		AST ast = optionalMi.getAST();
		// Builds optional.map(param -> value) around a copy of the original receiver; the original
		// optional expression is then replaced by this new call.
		MethodInvocation mapMi = ast.newMethodInvocation();
		mapMi.setName(ast.newSimpleName("map"));//$NON-NLS-1$
		mapMi.setExpression((Expression) astRewrite.createCopyTarget(optional));
		
		// The lambda is copied before any replacement is recorded, so the map lambda keeps the
		// original parameter, and its body is then swapped for the declaration's value.
		LambdaExpression copyLambda = (LambdaExpression) ASTNode.copySubtree(ast, lambda);
		copyLambda.setBody(map);
		mapMi.arguments().add(copyLambda);
		
		astRewrite.replace(optional, mapMi, null);
		// The ifPresent lambda keeps only the remaining statements, and its parameter takes the
		// declared variable's name.
		astRewrite.replace(body, rest, null);
		astRewrite.replace(parameterSimpleName, variableName, null);
		
		onRewrite();
		onLambdaCheck(lambda);	
		
		Statement enclosingStatement = NodeUtils.getSpecificAncestor(lambda, Statement.class);
		LambdaUtils.replaceWithStatements(getCommentRewriter(), analyzer, enclosingStatement);
		
		// An implicitly typed parameter needs no further change.
		Type paramType = LambdaUtils.getParameterType(lambda).orElse(null);
		if(paramType == null) {
			return;
		}
		Type varType = analyzer.getVariableType();
		// map yields a boxed value, so a primitive declared type is not copied; instead the typed
		// parameter is replaced by the bare variable name.
		if(varType.isPrimitiveType()) {
			ASTNode primitiveParam = (ASTNode) lambda.parameters().get(0);
			astRewrite.replace(primitiveParam, variableName, null);
		} else {
			astRewrite.replace(paramType, varType, null);
			LambdaUtils.addParameterModifier(lambda, analyzer.getModifier(), astRewrite);
		}
	}

	/**
	 * Looks for an untyped parameter first and then a typed one; a lambda with no parameters gives
	 * an empty result.
	 */
	public static Optional<SimpleName> getParameterName(LambdaExpression lambda) {
		Optional<VariableDeclarationFragment> fragmentOptional = NodeUtils.findFirstOfType(lambda.parameters(), VariableDeclarationFragment.class);		
		if(fragmentOptional.isPresent()) {
			return fragmentOptional.map(VariableDeclarationFragment::getName);
		}
		return NodeUtils.findFirstOfType(lambda.parameters(), SingleVariableDeclaration.class)
				.map(SingleVariableDeclaration::getName);
	}

}
