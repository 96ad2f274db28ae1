package eu.zaldevex.core;

import java.util.Collections;
import java.util.Optional;
import java.util.stream.Collectors;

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
import org.eclipse.jdt.core.dom.rewrite.ListRewrite;

/**
 * 
 * Looks for a sequence of nodes matching the following pattern:
 * 
 * <pre>
 * <code>source.stream().forEach(input -> target.add(input));</code>
 * </pre>
 * 
 * And converts it to:
 * 
 * <pre>
 * <code>
 *  target.addAll(source.stream().collect(Collectors.toList()));
 * </code>
 * </pre>
 *
 */
public class CollectionAddAllRule extends StreamForEachMatcher implements InvocationCheck {

	private static final String addMethodName = "add"; //$NON-NLS-1$
	private static final String collectorsClassName = Collectors.class.getName();
	private static final String listClassName = java.util.List.class.getName();
	private static final String toListMethodName = "toList"; //$NON-NLS-1$
	private static final String collectMethodName = "collect"; //$NON-NLS-1$
	private static final String addAllMethodName = "addAll"; //$NON-NLS-1$

	@Override
	public boolean visit(CompilationUnit unit) {
		// The Collectors import is checked only for units the base visitor accepts;
		// createAddAllCall later takes the Collectors name from createTypeName.
		boolean visit = super.visit(unit);
		if(visit) {
			addImport(unit, collectorsClassName);
		}
		return visit;
	}

	public boolean visit(MethodInvocation forEachCandidate) {
		// Returning true on every rejection keeps the visitor descending, so forEach calls nested
		// inside a skipped one are still examined.
		if (!isStreamForEach(forEachCandidate) || hasRawTypeReceiver(forEachCandidate)) {
			return true;
		}

		Optional<LambdaExpression> lambdaOptional = eu.zaldevex.rules.api.NodeUtils.findSingleInvocationArgument(forEachCandidate, LambdaExpression.class);
		if (!lambdaOptional.isPresent()) {
			return true;
		}

		LambdaExpression lambda = lambdaOptional.get();

		Optional<SimpleName> lambdaParameter = getLambdaParameterName(lambda);
		Optional<MethodInvocation> lambdaBodyInvocation = findLambdaBodyCall(lambda);

		if (!lambdaParameter.isPresent() || !lambdaBodyInvocation.isPresent()) {
			return true;
		}

		SimpleName param = lambdaParameter.get();
		MethodInvocation addCall = lambdaBodyInvocation.get();

		// The lambda body must be exactly target.add(param) on a List receiver; anything else,
		// such as add(0, x), stays untouched.
		if (!isAddCallOnList(addCall, param)) {
			return true;
		}

		Expression expr = addCall.getExpression();
		// Only a bare target name is accepted because createAddAllCall casts it to SimpleName;
		// getList().add(x) or this.list.add(x) is left as is.
		if (ASTNode.SIMPLE_NAME != expr.getNodeType()) {
			return true;
		}

		Expression copyExpr = createAddAllCall(forEachCandidate, (SimpleName) expr);

		/*
		 * Replace the old match; which had the following structure:
		 * 
		 * source.stream().forEach(arg -> target.add(arg));
		 * 
		 * The new code should look like:
		 * 
		 * target.addAll(source.stream().collect(Collectors.toList()));
		 */
		astRewrite.replace(forEachCandidate, copyExpr, null);
		// Comments inside the lambda are saved now, since the lambda vanishes with the replaced
		// call.
		getCommentRewriter().saveRelatedComments(lambda);
		onInvocationCheck(forEachCandidate);
		onRewrite();

		return true;
	}

	/*
	 * We should not refactor the case where the receiver is raw type. Example:
	 * 
	 * @SuppressWarnings("rawtypes")
	 * 
	 * List l = new ArrayList(); l.stream().forEach(e -> l.add(1))
	 */
	private boolean hasRawTypeReceiver(MethodInvocation forEachCandidate) {
		// A missing receiver or an unresolved binding counts as not raw, so the rewrite is not
		// blocked on those grounds.
		Expression forEachReceiver = forEachCandidate.getExpression();

		if (forEachReceiver == null) {
			return false;
		}

		ITypeBinding forEachReceiverTypeBinding = forEachReceiver.resolveTypeBinding();

		if (forEachReceiverTypeBinding == null) {
			return false;
		}

		if (forEachReceiverTypeBinding.isRawType()) {
			return true;
		}

		return false;
	}

	private Expression createAddAllCall(MethodInvocation oldCall, SimpleName oldCallExpr) {
		AST ast = oldCall.getAST();
		/*
		 * Create new call in the form of:
		 * 
		 * collect(Collectors.toList());
		 */
		MethodInvocation newCollectCall = ast.newMethodInvocation();
		newCollectCall.setName(ast.newSimpleName(collectMethodName));
		// Arguments of the new nodes go in through ListRewrite, like the other rewrite-built
		// nodes.
		ListRewrite newCollectArgsRewrite = astRewrite.getListRewrite(newCollectCall,
				MethodInvocation.ARGUMENTS_PROPERTY);

		MethodInvocation toListCall = newCollectCall.getAST().newMethodInvocation();
		toListCall.setName(newCollectCall.getAST().newSimpleName(toListMethodName));
		// The Collectors qualifier comes from createTypeName, so it agrees with how the import was
		// handled for this unit.
		toListCall.setExpression(createTypeName(collectorsClassName, oldCall));
		newCollectArgsRewrite.insertFirst(toListCall, null);

		/*
		 * Fill the original old call expression into the newly created collectCall.
		 */
		newCollectCall.setExpression((Expression) astRewrite.createCopyTarget(oldCall.getExpression()));

		/*
		 * Create the addAll call
		 */
		MethodInvocation addAllCall = ast.newMethodInvocation();
		addAllCall.setName(ast.newSimpleName(addAllMethodName));
		// The target name is copied rather than moved because the original node stays in the tree
		// being replaced.
		addAllCall.setExpression((SimpleName) astRewrite.createCopyTarget(oldCallExpr));
		ListRewrite listRewriteAddAllArgs = astRewrite.getListRewrite(addAllCall, MethodInvocation.ARGUMENTS_PROPERTY);
		listRewriteAddAllArgs.insertFirst(newCollectCall, null);

		return addAllCall;
	}

	/**
	 * True when the add call taken from the lambda body is add(param) on a List.
	 */
	private boolean isAddCallOnList(MethodInvocation addCall, SimpleName param) {

		/*
		 * the add method name is "add"
		 */
		SimpleName methodName = addCall.getName();
		if (!addMethodName.equals(methodName.getIdentifier())) {
			return false;
		}

		/*
		 * the argument's identifier must match the lambda parameter's
		 */
		Optional<SimpleName> identifier = eu.zaldevex.rules.api.NodeUtils.findSingleInvocationArgument(addCall, SimpleName.class);
		// The single argument must be a bare name equal to the lambda parameter; add(x + 1) or
		// add(other) fails.
		if (!identifier.isPresent() || !identifier.get()
			.getIdentifier()
			.equals(param.getIdentifier())) {
			return false;
		}

		/*
		 * the receiver Collection's behaviour is of a List
		 */

		Expression expr = addCall.getExpression();
		if (expr == null) {
			return false;
		}
		ITypeBinding typeBinding = expr.resolveTypeBinding();

		// The receiver's type must match java.util.List through matchesAnyType; Set or other
		// Collection targets are rejected.
		boolean isList = eu.zaldevex.rules.api.AnnotationMatcher.matchesAnyType(typeBinding, Collections.singletonList(listClassName));

		if (isList) {
			return true;
		}

		return false;
	}

	/**
	 * An expression body, or a block holding a single expression statement, qualifies; empty is
	 * returned if that expression is not a method call.
	 */
	private Optional<MethodInvocation> findLambdaBodyCall(LambdaExpression forEachLambda) {
		ASTNode forEachLambdaBody = forEachLambda.getBody();
		Optional<ASTNode> methodInvocationBody;
		if (ASTNode.BLOCK == forEachLambdaBody.getNodeType()) {
			methodInvocationBody = eu.zaldevex.rules.api.NodeUtils.findSingleBlockStatement((Block) forEachLambdaBody, ExpressionStatement.class).map(ExpressionStatement::getExpression);
		} else {
			methodInvocationBody = Optional.of(forEachLambdaBody);
		}

		return methodInvocationBody.filter(name -> ASTNode.METHOD_INVOCATION == name.getNodeType())
			.map(MethodInvocation.class::cast);
	}
}
