/*
 * Replaces an enhanced-for loop that adds each element of a boxed-number collection into a local
 * accumulator with one declaration that computes the sum through a stream. visit checks the loop
 * shape and types, then asks findMapToPrimitive for a mapToInt, mapToLong or mapToDouble call with
 * a method reference. It then uses SumVariableVisitor to confirm the accumulator is declared
 * zero-initialized in the enclosing block and not referenced before the loop. The loop becomes a
 * redeclaration of the accumulator initialized with collection.stream().mapToX(W::xValue).sum(),
 * and the old fragment is passed to removeFragment.
 */
package eu.zaldevex.core;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.EnhancedForStatement;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ExpressionMethodReference;
import org.eclipse.jdt.core.dom.ExpressionStatement;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.VariableDeclarationStatement;

public class StreamSumRule extends AbstractASTRewriteRule {

	/**
	 * These are package-private because SumVariableVisitor compares accumulator types against
	 * them.
	 */
	static final String DOUBLE_CLASS_NAME = Double.class.getName();
	static final String INTEGER_CLASS_NAME = Integer.class.getName();
	static final String LONG_CLASS_NAME = Long.class.getName();
	private static final String SHORT_CLASS_NAME = Short.class.getName();
	private static final String FLOAT_CLASS_NAME = Float.class.getName();
	private static final String BYTE_CLASS_NAME = Byte.class.getName();

	private static final String DOUBLE_VALUE_METHOD = "doubleValue"; //$NON-NLS-1$
	private static final String INT_VALUE_METHOD = "intValue"; //$NON-NLS-1$
	private static final String LONG_VALUE_METHOD = "longValue"; //$NON-NLS-1$
	private static final String SUM_METHOD = "sum"; //$NON-NLS-1$
	private static final String ZERO_LITERAL = "0"; //$NON-NLS-1$
	private static final String ZERO_LONG_LITERAL = "0L"; //$NON-NLS-1$
	private static final String ZERO_DOUBLE_LITERAL = "0D"; //$NON-NLS-1$

	@Override
	public boolean visit(EnhancedForStatement forLoop) {
		Expression collection = forLoop.getExpression();

		// isCollection runs first and also rejects an unresolved type, so the binding read later
		// in findMapToPrimitive is not null.
		if (!isCollection(collection) || isUnsupportedLoopExpression(collection)) {
			return true;
		}
		SingleVariableDeclaration param = forLoop.getParameter();
		if (isUnsupportedParameterType(param.getType())) {
			return true;
		}

		Optional<ExpressionStatement> firstStatementOfLoop = findBodyExpressionStatement(forLoop);
		if (!firstStatementOfLoop.isPresent()) {
			return true;
		}
		ExpressionStatement expressionStatement = firstStatementOfLoop.get();
		Optional<SimpleName> optionalAccumulatorName = findAccumulatorName(param, expressionStatement);

		if (!optionalAccumulatorName.isPresent()) {
			return true;
		}

		/*
		 * A FOR loop to compute a sum has to look like: for (int numLength :
		 * numbers) { sum += numLength; }
		 */

		SimpleName accumulatorName = optionalAccumulatorName.get();

		Optional<MethodInvocation> optMethod = findMapToPrimitive(collection, accumulatorName);

		if (!optMethod.isPresent()) {
			return true;
		}

		MethodInvocation methodInvocation = optMethod.get();

		Optional<VariableDeclarationFragment> optAccumulatorFragment = findAccumulatorFragment(accumulatorName, forLoop);
		if (!optAccumulatorFragment.isPresent()) {
			return true;
		}

		VariableDeclarationFragment accumulator = optAccumulatorFragment.get();

		ASTNode accParent = accumulator.getParent();

		/*
		 * Only accumulators declared in a variable declaration statement are
		 * handled.
		 */

		if (ASTNode.VARIABLE_DECLARATION_STATEMENT != accParent.getNodeType()) {
			return true;
		}

		VariableDeclarationStatement accDeclarationStatement = (VariableDeclarationStatement) accParent;
		// The new declaration takes the loop's place, so the sum is declared where the loop stood
		// and the old zero-initialized fragment is removed afterwards. For example, with the
		// Integer case and a List<Integer> nums, int sum = 0; for (Integer n : nums) { sum += n; }
		// becomes int sum = nums.stream().mapToInt(Integer::intValue).sum();.
		VariableDeclarationStatement newAccStatement = newSumDeclaration(accDeclarationStatement,
				accumulator, wrapWithStreamSum(collection, methodInvocation));
		astRewrite.replace(forLoop, newAccStatement, null);
		// Comments attached to the loop are saved because the loop node itself is replaced.
		getCommentRewriter().saveRelatedComments(forLoop);
		onRewrite();
		reportFinding(forLoop);
		removeFragment(accDeclarationStatement, accumulator);

		return true;
	}

	private VariableDeclarationStatement newSumDeclaration(VariableDeclarationStatement formerAccDeclaration,
			VariableDeclarationFragment formerAccVariableDeclaration, MethodInvocation methodInvocation) {

		// The name is a fresh SimpleName with the same identifier, and the type is a copy target
		// of the old statement's type. Only this one fragment goes into the new statement.
		Type type = formerAccDeclaration.getType();
		SimpleName name = formerAccVariableDeclaration.getName();
		AST ast = formerAccVariableDeclaration.getAST();
		VariableDeclarationFragment varDeclFrag = ast.newVariableDeclarationFragment();
		varDeclFrag.setName(ast.newSimpleName(name.getIdentifier()));
		varDeclFrag.setInitializer(methodInvocation);
		VariableDeclarationStatement newDeclaration = ast.newVariableDeclarationStatement(varDeclFrag);
		newDeclaration.setType((Type) astRewrite.createCopyTarget(type));
		return newDeclaration;
	}

	/**
	 * Builds collection.stream().mapToX(...).sum() from the given mapping
	 * invocation.
	 */
	private MethodInvocation wrapWithStreamSum(Expression collection, MethodInvocation methodInvocation) {

		AST ast = collection.getAST();

		MethodInvocation newStream = ast.newMethodInvocation();
		newStream.setName(ast.newSimpleName("stream")); //$NON-NLS-1$
		newStream.setExpression(createStreamSourceExpression(collection));
		// Changes the given mapToX invocation by making collection.stream() its receiver, so that
		// same node ends up inside the returned sum() call.
		methodInvocation.setExpression(newStream);
		MethodInvocation newSum = ast.newMethodInvocation();
		newSum.setName(ast.newSimpleName(SUM_METHOD));
		newSum.setExpression(methodInvocation);
		return newSum;
	}

	private Optional<VariableDeclarationFragment> findAccumulatorFragment(SimpleName accumulatorName, EnhancedForStatement forStatement) {

		// The nearest enclosing Block is the scope that gets searched; a loop with no Block
		// ancestor yields no accumulator.
		Block block = eu.zaldevex.rules.api.NodeUtils.getSpecificAncestor(forStatement, Block.class);
		if (block == null) {
			return Optional.empty();
		}

		SumVariableVisitor visitor = new SumVariableVisitor(this, accumulatorName, forStatement, block);
		block.accept(visitor);

		return visitor.getFragment();
	}

	/**
	 * Creates the mapToInt, mapToLong or mapToDouble invocation matching the
	 * accumulator type and the element type of the collection.
	 */
	private Optional<MethodInvocation> findMapToPrimitive(Expression collection, SimpleName accumulatorName) {

		ITypeBinding resolvedType = collection.resolveTypeBinding();

		// Raw types, and types without exactly one type argument, give no mapping, since the
		// element type is read from that single argument.
		if (!resolvedType.isParameterizedType()) {
			return Optional.empty();
		}

		ITypeBinding[] typeArguments = resolvedType.getTypeArguments();

		if (typeArguments.length != 1) {
			return Optional.empty();
		}

		ITypeBinding typeArgument = typeArguments[0];
		String argumentTypeName = typeArgument.getQualifiedName();
		String methodNameValue;

		String mapMethodName;
		String className;
		String primitiveAsString = eu.zaldevex.rules.api.AnnotationMatcher.getWrapperSimpleName(accumulatorName.resolveTypeBinding());

		// The name returned for the accumulator's type picks the primitive stream and the unboxing
		// method. Any name other than Integer, Long or Double cancels the rewrite.
		switch (primitiveAsString) {
		case "Integer": //$NON-NLS-1$
			mapMethodName = "mapToInt"; //$NON-NLS-1$
			methodNameValue = INT_VALUE_METHOD;
			break;
		case "Long": //$NON-NLS-1$
			mapMethodName = "mapToLong"; //$NON-NLS-1$
			methodNameValue = LONG_VALUE_METHOD;
			break;
		case "Double": //$NON-NLS-1$
			mapMethodName = "mapToDouble"; //$NON-NLS-1$
			methodNameValue = DOUBLE_VALUE_METHOD;
			break;
		default:
			return Optional.empty();
		}

		// The element type only supplies the class for the method reference, so any listed wrapper
		// combines with the chosen method. For example, a List<Short> with the Long case gives
		// mapToLong(Short::longValue), and a List<Double> with the Integer case gives
		// mapToInt(Double::intValue).
		if (DOUBLE_CLASS_NAME.equals(argumentTypeName)) {
			className = Double.class.getSimpleName();
		} else if (INTEGER_CLASS_NAME.equals(argumentTypeName)) {
			className = Integer.class.getSimpleName();
		} else if (LONG_CLASS_NAME.equals(argumentTypeName)) {
			className = Long.class.getSimpleName();
		} else if (SHORT_CLASS_NAME.equals(argumentTypeName)) {
			className = Short.class.getSimpleName();
		} else if (FLOAT_CLASS_NAME.equals(argumentTypeName)) {
			className = Float.class.getSimpleName();
		} else if (BYTE_CLASS_NAME.equals(argumentTypeName)) {
			className = Byte.class.getSimpleName();
		} else {
			return Optional.empty();
		}

		return Optional.of(createMapMethodReference(mapMethodName, className, methodNameValue));
	}

	/**
	 * creates: mapToDouble(ClassName::methodNameValue);
	 */
	private MethodInvocation createMapMethodReference(String mapMethodName, String className, String methodNameValue) {
		AST ast = astRewrite.getAST();
		MethodInvocation mapToPrimitive = ast.newMethodInvocation();
		mapToPrimitive.setName(ast.newSimpleName(mapMethodName));
		ExpressionMethodReference expressionMethodReference = ast.newExpressionMethodReference();
		expressionMethodReference.setName(ast.newSimpleName(methodNameValue));
		expressionMethodReference.setExpression(ast.newSimpleName(className));
		// The mapToX invocation has no receiver yet; wrapWithStreamSum sets it to
		// collection.stream() later.
		astRewrite.getListRewrite(mapToPrimitive, MethodInvocation.ARGUMENTS_PROPERTY)
			.insertFirst(expressionMethodReference, null);
		return mapToPrimitive;
	}

	private boolean isCollection(Expression collection) {
		ITypeBinding resolveTypeBinding = collection.resolveTypeBinding();
		List<String> collectionTypes = Collections.singletonList(Collection.class.getName());
		// A null binding, for example from unresolved code, means the loop is not treated as
		// iterating a collection.
		if (resolveTypeBinding != null && (eu.zaldevex.rules.api.AnnotationMatcher.isContentOfTypes(resolveTypeBinding, collectionTypes)
				|| eu.zaldevex.rules.api.AnnotationMatcher.matchesAnyType(resolveTypeBinding, collectionTypes))) {
			return true;
		}

		return false;
	}
}
