/*
 * Rewrites an enhanced for loop that builds a String through an accumulator statement into stream
 * code or StringBuilder code, depending on the configured Java version and the type of the loop's
 * source. visit(EnhancedForStatement) filters loops through the unsupported-type checks and the
 * body and accumulator lookups. For 1.8 and later it picks a Collectors.joining rewrite for String
 * or Number lists and arrays, and uses a StringBuilder for anything else; from 1.5 up to but not
 * including 1.8 only the builder form is used. Both rewrites consult EmptyAccumulatorFinder, so an
 * accumulator declared as an empty string before the loop is replaced by a declaration of the
 * result. Builder names kept in reservedNames last across all loops of one method or initializer,
 * so two rewrites there never pick the same name.
 */
package eu.zaldevex.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.Annotation;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.EnhancedForStatement;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ExpressionMethodReference;
import org.eclipse.jdt.core.dom.ExpressionStatement;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.Initializer;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.Statement;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.VariableDeclarationStatement;
import org.eclipse.jdt.core.dom.rewrite.ListRewrite;

import eu.zaldevex.rules.api.AnnotationMatcher;

public class EnhancedForStreamRewriter extends AbstractASTRewriteRule {

	private static final String objectsClassName = Objects.class.getName();
	private static final String collectorsClassName = Collectors.class.getName();
	private static final String arraysClassName = Arrays.class.getName();
	private static final String collectMethodName = "collect"; //$NON-NLS-1$
	private static final String joiningMethodName = "joining"; //$NON-NLS-1$
	private static final String toStringMethodName = "toString"; //$NON-NLS-1$
	private static final String appendMethodName = "append"; //$NON-NLS-1$
	/**
	 * Appended to the accumulator's name to form the builder's name, so an accumulator s gets the
	 * builder sSb.
	 */
	private static final String builderSuffix = "Sb"; //$NON-NLS-1$

	/**
	 * Holds the names handed out by uniqueBuilderName in the current method or initializer. They
	 * must be tracked because rewrites are only recorded in astRewrite and never appear in the AST
	 * that the name collector scans.
	 */
	private List<String> reservedNames = new ArrayList<>();
	
	/**
	 * Compared with JavaCore.compareJavaVersions, so it must be a version string that method
	 * understands; below 1.5, no loop is rewritten.
	 */
	private String javaVersion;

	public EnhancedForStreamRewriter(String javaVersion) {
		this.javaVersion = javaVersion;
	}
	
	@Override
	public void endVisit(MethodDeclaration node) {
		// Builder names only have to be unique within a method or initializer, so the reservations
		// end with it, but not with a method of a class nested in it.
		if (eu.zaldevex.rules.api.NodeUtils.getEnclosingScope(node) == null) {
			reservedNames.clear();
		}
		super.endVisit(node);
	}

	@Override
	public void endVisit(Initializer node) {
		if (eu.zaldevex.rules.api.NodeUtils.getEnclosingScope(node) == null) {
			reservedNames.clear();
		}
		super.endVisit(node);
	}

	/**
	 * Imports for Arrays, Objects and Collectors are requested once per unit, and only when the
	 * base visit lets traversal of the unit go on.
	 */
	@Override
	public boolean visit(CompilationUnit node) {

		boolean result = super.visit(node);
		if (result) {
			addImport(node, arraysClassName);
			addImport(node, objectsClassName);
			addImport(node, collectorsClassName);
		}
		return result;
	}

	/**
	 * Returning true when a check fails keeps visiting the loop's children, so nested loops still
	 * get their turn. Once the accumulator is known to be a String, the method returns false even
	 * when no rewrite is recorded, so loops nested in it are not visited.
	 */
	public boolean visit(EnhancedForStatement node) {

		Expression collectionExpression = node.getExpression();
		SingleVariableDeclaration singleVariableDeclaration = node.getParameter();

		if (isUnsupportedParameterType(singleVariableDeclaration.getType())) {
			return true;
		}

		if(isUnsupportedLoopExpression(collectionExpression)) {
			return true;
		}

		Optional<ExpressionStatement> findAccumulatorStatement = findBodyExpressionStatement(node);
		if (!findAccumulatorStatement.isPresent()) {
			return true;
		}

		ExpressionStatement accumulatorStatement = findAccumulatorStatement.get();
		Optional<SimpleName> optionalAccumulatorName = findAccumulatorName(singleVariableDeclaration, accumulatorStatement);
		if (!optionalAccumulatorName.isPresent()) {
			return true;
		}

		SimpleName accumulatorName = optionalAccumulatorName.get();
		if (!AnnotationMatcher.matchesAnyType(accumulatorName.resolveTypeBinding(), Collections.singletonList(String.class.getName()))) {
			return true;
		}

		// The checks run in this order, so a String list is tried before the Number checks; a
		// source that matches none of them, such as a raw Iterable, still gets the StringBuilder
		// form.
		if (JavaCore.compareJavaVersions(javaVersion, JavaCore.VERSION_1_8) >= 0) {
			ITypeBinding iTypeBinding = collectionExpression.resolveTypeBinding();
			if (isStringListType(iTypeBinding)) {
				rewriteLoopAsJoin(node, accumulatorName, createCollectionStream(collectionExpression));
			} else if (isStringArrayType(iTypeBinding)) {
				// Arrays have no stream() method, so their stream comes from Arrays.stream instead
				// of a call on the source.
				rewriteLoopAsJoin(node, accumulatorName, createArrayStream(collectionExpression, node));
			} else if (isNumberArrayType(iTypeBinding)) {
				// Number elements first go through map(Objects::toString), because
				// Collectors.joining accepts only CharSequence elements.
				rewriteLoopAsJoin(node, accumulatorName, createArrayStreamMap(collectionExpression, node));
			} else if (isNumberListType(iTypeBinding)) {
				rewriteLoopAsJoin(node, accumulatorName, createCollectionStreamMap(collectionExpression));
			} else {
				rewriteLoopWithBuilder(node, singleVariableDeclaration, accumulatorStatement, accumulatorName);
			}
		} else if (JavaCore.compareJavaVersions(javaVersion, JavaCore.VERSION_1_5) >= 0) {
			rewriteLoopWithBuilder(node, singleVariableDeclaration, accumulatorStatement, accumulatorName);
		}

		return false;
	}

	private void rewriteLoopAsJoin(EnhancedForStatement node, SimpleName accumulatorName, MethodInvocation rightHandSide) {

		// collect(Collectors.joining()) is built without a receiver, and the stream is attached
		// here; for an array source this gives Arrays.stream(arr).collect(Collectors.joining()).
		MethodInvocation collectJoining = createCollectJoining(node);
		collectJoining.setExpression(rightHandSide);

		Optional<VariableDeclarationFragment> findEmptyInitializer = findEmptyInitializer(accumulatorName, node);
		ASTNode replacement;
		// The declaration form needs the loop to be a statement of a block, where a declaration
		// can stand. Elsewhere, for example as the lone body of an if, the loop becomes s +=
		// ...collect(...) and keeps whatever s held before.
		if (node.getParent().getNodeType() == ASTNode.BLOCK && findEmptyInitializer.isPresent()) {

			VariableDeclarationFragment fragment = findEmptyInitializer.get();
			VariableDeclarationStatement variableDeclarationStatement = (VariableDeclarationStatement) fragment
					.getParent();
			replacement = createAccumulatorDeclaration(collectJoining, accumulatorName, variableDeclarationStatement);
			// The empty declaration before the loop is dropped, since the name is now declared
			// where the loop stood.
			removeFragment(variableDeclarationStatement, fragment);
		} else {
			replacement = createPlusAssign(collectJoining, accumulatorName);
		}

		astRewrite.replace(node, replacement, null);

		getCommentRewriter().saveRelatedComments(node);
		createFix(node);
		
		onRewrite();
	}

	private void rewriteLoopWithBuilder(EnhancedForStatement node, SingleVariableDeclaration singleVariableDeclaration,
			ExpressionStatement accumulatorStatement, SimpleName accumulatorName) {
		ASTNode parent = node.getParent();
		// The builder rewrite inserts statements before and after the loop through the parent's
		// statement list, which only a block has; any other parent leaves the loop unchanged.
		if (ASTNode.BLOCK != parent.getNodeType()) {
			return;
		}

		Block parentBlock = (Block) parent;
		String identifier = accumulatorName.getIdentifier();
		String builderName = uniqueBuilderName(node, identifier);

		VariableDeclarationStatement builderDeclarationStatement = createStringBuilderDeclaration(builderName);
		ListRewrite listRewrite = astRewrite.getListRewrite(parentBlock, Block.STATEMENTS_PROPERTY);
		listRewrite.insertBefore(builderDeclarationStatement, node, null);
		// The accumulator statement becomes an append of the loop variable, whose name is taken
		// from the loop's parameter rather than from the accumulator statement.
		replaceWithAppend(accumulatorStatement, singleVariableDeclaration.getName(), builderName);

		Statement nextStatement;
		Optional<VariableDeclarationFragment> findEmpty = findEmptyInitializer(accumulatorName, node);
		// For accumulator s, loop variable x and an empty declaration of s before the loop, the
		// result is StringBuilder sSb = new StringBuilder(); then the loop with sSb.append(x);
		// then String s = sSb.toString(); without such a declaration, the last statement is s +=
		// sSb.toString(); instead.
		if (findEmpty.isPresent()) {
			VariableDeclarationFragment fragment = findEmpty.get();
			VariableDeclarationStatement vDeclStm = (VariableDeclarationStatement) fragment.getParent();
			nextStatement = createToStringDeclaration(builderName, accumulatorName, vDeclStm);
			removeFragment(vDeclStm, fragment);
		} else {
			nextStatement = createToStringAssignment(builderName, accumulatorName);
		}
		// insertAfter places the toString statement directly after the loop, so the builder is
		// complete when it is read.
		listRewrite.insertAfter(nextStatement, node, null);

		createFix(node);
		
		onRewrite();
	}

	/**
	 * Builds Type s = sSb.toString(); where the type is the simple name of the accumulator's
	 * resolved type (String here), and the modifiers and annotations come from the removed
	 * declaration.
	 */
	private VariableDeclarationStatement createToStringDeclaration(String builderName, SimpleName accumulatorName,
			VariableDeclarationStatement vDeclStm) {
		AST ast = astRewrite.getAST();

		MethodInvocation methodInvocation = ast.newMethodInvocation();
		methodInvocation.setName(ast.newSimpleName(toStringMethodName));
		methodInvocation.setExpression(ast.newSimpleName(builderName));

		VariableDeclarationFragment fragment = ast.newVariableDeclarationFragment();
		fragment.setName((SimpleName) astRewrite.createCopyTarget(accumulatorName));
		fragment.setInitializer(methodInvocation);

		VariableDeclarationStatement declarationStatement = ast.newVariableDeclarationStatement(fragment);
		declarationStatement.setType(ast.newSimpleType(ast.newSimpleName(accumulatorName.resolveTypeBinding().getName())));

		copyModifiers(vDeclStm, declarationStatement);

		return declarationStatement;
	}

	private void copyModifiers(VariableDeclarationStatement vDeclStm, VariableDeclarationStatement declarationStatement) {
		ListRewrite modifiersRewrite = astRewrite.getListRewrite(declarationStatement,
				VariableDeclarationStatement.MODIFIERS2_PROPERTY);
		List<Modifier> modifiers = eu.zaldevex.rules.api.NodeUtils.convertToTypedList(vDeclStm.modifiers(), Modifier.class);
		modifiers
		.forEach(modifier -> modifiersRewrite.insertLast(astRewrite.createCopyTarget(modifier), null));
		List<Annotation> annotations = eu.zaldevex.rules.api.NodeUtils.convertToTypedList(vDeclStm.modifiers(), Annotation.class);
		annotations.forEach(annotation -> modifiersRewrite.insertLast(astRewrite.createCopyTarget(annotation), null));
	}

	/**
	 * Has the same shape as createToStringDeclaration, but uses the joining call as the
	 * initializer.
	 */
	private VariableDeclarationStatement createAccumulatorDeclaration(MethodInvocation collectJoining,
			SimpleName accumulatorName, VariableDeclarationStatement vDeclStm) {
		AST ast = astRewrite.getAST();

		VariableDeclarationFragment fragment = ast.newVariableDeclarationFragment();
		fragment.setName((SimpleName) astRewrite.createCopyTarget(accumulatorName));
		fragment.setInitializer(collectJoining);

		VariableDeclarationStatement replacement = ast.newVariableDeclarationStatement(fragment);
		replacement.setType(ast.newSimpleType(ast.newSimpleName(accumulatorName.resolveTypeBinding().getName())));

		copyModifiers(vDeclStm, replacement);
		return replacement;
	}

	/**
	 * Runs EmptyAccumulatorFinder over the block that NodeUtils.getSpecificAncestor returns for
	 * the loop. It yields the found fragment, or empty when the accumulator has no empty-string
	 * declaration there or is used between that declaration and the loop.
	 */
	private Optional<VariableDeclarationFragment> findEmptyInitializer(SimpleName accumulatorName,
			EnhancedForStatement loop) {
		Block parentBlock = eu.zaldevex.rules.api.NodeUtils.getSpecificAncestor(loop, Block.class);
		EmptyAccumulatorFinder accumulatorFinder = new EmptyAccumulatorFinder(this, parentBlock, loop, accumulatorName);
		parentBlock.accept(accumulatorFinder);
		return Optional.ofNullable(accumulatorFinder.getFoundFragment());
	}

	/**
	 * Gathers every identifier in the loop's enclosing scope, then adds a counter until the name
	 * clashes with none of them and with no reserved name: for s it tries sSb, then sSb1, sSb2 and
	 * so on. The chosen name is reserved before it is returned.
	 */
	private String uniqueBuilderName(EnhancedForStatement node, String identifier) {
		ASTNode scope = eu.zaldevex.rules.api.NodeUtils.getEnclosingScope(node);
		eu.zaldevex.rules.api.SimpleNameCollector simpleNameCollector = new eu.zaldevex.rules.api.SimpleNameCollector();
		scope.accept(simpleNameCollector);
		List<SimpleName> simpleNames = simpleNameCollector.getSimpleNames();
		List<String> symbols = simpleNames.stream()
				.map(SimpleName::getIdentifier)
				.collect(Collectors.toList());

		int counter = 0;
		String builderName = identifier + builderSuffix;
		String uniqueBuilderName = builderName;
		while (symbols.contains(uniqueBuilderName) || reservedNames.contains(uniqueBuilderName)) {
			uniqueBuilderName = builderName + String.valueOf(++counter);
		}
		reservedNames.add(uniqueBuilderName);
		return uniqueBuilderName;
	}

	/**
	 * Yields the statement s += <joined>; which adds to the existing value instead of declaring
	 * the name.
	 */
	private ASTNode createPlusAssign(MethodInvocation methodInvocation, SimpleName accumulatorName) {
		AST ast = astRewrite.getAST();
		org.eclipse.jdt.core.dom.Assignment replacement = ast.newAssignment();
		replacement.setOperator(org.eclipse.jdt.core.dom.Assignment.Operator.PLUS_ASSIGN);
		replacement.setLeftHandSide((SimpleName) astRewrite.createCopyTarget(accumulatorName));
		replacement.setRightHandSide(methodInvocation);
		return ast.newExpressionStatement(replacement);
	}

	/**
	 * The collection expression is copied, not moved, into the argument of Arrays.stream.
	 */
	private MethodInvocation createArrayStream(Expression collectionExpression, ASTNode node) {
		AST ast = astRewrite.getAST();
		MethodInvocation arrayToStream = ast.newMethodInvocation();
		arrayToStream.setName(ast.newSimpleName("stream")); //$NON-NLS-1$

		arrayToStream.setExpression(createTypeName(arraysClassName, node));
		ListRewrite argumentRewriter = astRewrite.getListRewrite(arrayToStream,
				MethodInvocation.ARGUMENTS_PROPERTY);
		argumentRewriter.insertFirst(astRewrite.createCopyTarget(collectionExpression), null);
		return arrayToStream;
	}

	private MethodInvocation createArrayStreamMap(Expression collectionExpression, ASTNode node) {
		AST ast = astRewrite.getAST();

		MethodInvocation streamInvocation = createArrayStream(collectionExpression, node);
		MethodInvocation stringStream = ast.newMethodInvocation();
		stringStream.setName(ast.newSimpleName("map")); //$NON-NLS-1$
		stringStream.setExpression(streamInvocation);

		ExpressionMethodReference methodReference = ast.newExpressionMethodReference();
		methodReference.setExpression(createTypeName(objectsClassName, collectionExpression));
		methodReference.setName(ast.newSimpleName(toStringMethodName));

		ListRewrite argumentRewriter = astRewrite.getListRewrite(stringStream,
				MethodInvocation.ARGUMENTS_PROPERTY);
		argumentRewriter.insertFirst(methodReference, null);

		return stringStream;
	}

	private MethodInvocation createCollectionStream(Expression listExpression) {
		Expression streamedExperession = createStreamSourceExpression(listExpression);
		AST ast = astRewrite.getAST();
		MethodInvocation listStream = ast.newMethodInvocation();
		listStream.setName(ast.newSimpleName("stream")); //$NON-NLS-1$
		listStream.setExpression(streamedExperession);
		return listStream;
	}

	/**
	 * joining() without arguments concatenates the elements with no delimiter, prefix or suffix.
	 */
	private MethodInvocation createCollectJoining(ASTNode node) {
		AST ast = astRewrite.getAST();
		MethodInvocation collectJoining = ast.newMethodInvocation();
		collectJoining.setName(ast.newSimpleName(collectMethodName));
		MethodInvocation joining = ast.newMethodInvocation();
		joining.setName(ast.newSimpleName(joiningMethodName));
		joining.setExpression(createTypeName(collectorsClassName, node));
		ListRewrite argumentRewriter = astRewrite.getListRewrite(collectJoining,
				MethodInvocation.ARGUMENTS_PROPERTY);
		argumentRewriter.insertFirst(joining, null);
		return collectJoining;
	}

	/**
	 * Used when no removable empty declaration exists: s += sSb.toString() keeps the value s had
	 * before the loop.
	 */
	private ExpressionStatement createToStringAssignment(String builderName, SimpleName accumulatorName) {
		AST ast = astRewrite.getAST();

		org.eclipse.jdt.core.dom.Assignment assignment = ast.newAssignment();
		assignment.setOperator(org.eclipse.jdt.core.dom.Assignment.Operator.PLUS_ASSIGN);
		assignment.setLeftHandSide((SimpleName) astRewrite.createCopyTarget(accumulatorName));

		MethodInvocation methodInvocation = ast.newMethodInvocation();
		methodInvocation.setName(ast.newSimpleName(toStringMethodName));
		methodInvocation.setExpression(ast.newSimpleName(builderName));

		assignment.setRightHandSide(methodInvocation);
		return ast.newExpressionStatement(assignment);
	}

	/**
	 * Replaces the accumulator statement with sSb.append(x); where x is a copy of the loop
	 * variable's name; comments attached to the old statement are saved.
	 */
	private void replaceWithAppend(ExpressionStatement accumulatorStatement, SimpleName name, String builderName) {
		AST ast = astRewrite.getAST();

		MethodInvocation appendInvocation = ast.newMethodInvocation();
		appendInvocation.setName(ast.newSimpleName(appendMethodName));
		appendInvocation.setExpression(ast.newSimpleName(builderName));

		ListRewrite appendRewrite = astRewrite.getListRewrite(appendInvocation, MethodInvocation.ARGUMENTS_PROPERTY);
		Expression appendArgument = (Expression) astRewrite.createCopyTarget(name);
		appendRewrite.insertFirst(appendArgument, null);

		ExpressionStatement replacement = ast.newExpressionStatement(appendInvocation);

		astRewrite.replace(accumulatorStatement, replacement, null);
		getCommentRewriter().saveRelatedComments(accumulatorStatement);
	}

	/**
	 * Declares the builder through StringBuilder's simple name, which needs no import because the
	 * class lives in java.lang.
	 */
	private VariableDeclarationStatement createStringBuilderDeclaration(String builderName) {
		AST ast = astRewrite.getAST();

		ClassInstanceCreation cic = ast.newClassInstanceCreation();
		cic.setType(ast.newSimpleType(ast.newSimpleName(StringBuilder.class.getSimpleName())));

		VariableDeclarationFragment builderFragment = ast.newVariableDeclarationFragment();
		builderFragment.setName(ast.newSimpleName(builderName));
		builderFragment.setInitializer(cic);

		VariableDeclarationStatement builderDeclarationStatement = ast
				.newVariableDeclarationStatement(builderFragment);
		builderDeclarationStatement
		.setType(ast.newSimpleType(ast.newSimpleName(StringBuilder.class.getSimpleName())));

		return builderDeclarationStatement;
	}

	/**
	 * Collection counterpart of createArrayStreamMap, producing the collection's stream followed
	 * by map(Objects::toString).
	 */
	private MethodInvocation createCollectionStreamMap(Expression collectionExpression) {
		AST ast = astRewrite.getAST();

		MethodInvocation collectionStream = createCollectionStream(collectionExpression);
		MethodInvocation stringStream = ast.newMethodInvocation();
		stringStream.setName(ast.newSimpleName("map")); //$NON-NLS-1$
		stringStream.setExpression(collectionStream);

		ExpressionMethodReference methodReference = ast.newExpressionMethodReference();
		methodReference.setExpression(createTypeName(objectsClassName, collectionExpression));
		methodReference.setName(ast.newSimpleName(toStringMethodName));

		ListRewrite argumentRewriter = astRewrite.getListRewrite(stringStream,
				MethodInvocation.ARGUMENTS_PROPERTY);
		argumentRewriter.insertFirst(methodReference, null);

		return stringStream;
	}

	/**
	 * Accepts any parameterized type with exactly one type argument that matches Number, so the
	 * test rests on the type argument and not on the container; a Map with two type arguments
	 * never passes.
	 */
	private boolean isNumberListType(ITypeBinding iTypeBinding) {
		if (iTypeBinding != null && iTypeBinding.isParameterizedType()) {
			ITypeBinding[] typeArguments = iTypeBinding.getTypeArguments();
			if (typeArguments.length == 1) {
				return AnnotationMatcher.matchesAnyType(typeArguments[0], Collections.singletonList(Number.class.getName()));
			}
		}
		return false;
	}

	/**
	 * Applies the same test to String type arguments; visit runs it before isNumberListType.
	 */
	private boolean isStringListType(ITypeBinding iTypeBinding) {
		if (iTypeBinding != null && iTypeBinding.isParameterizedType()) {
			ITypeBinding[] typeArguments = iTypeBinding.getTypeArguments();
			if (typeArguments.length == 1) {
				return AnnotationMatcher.matchesAnyType(typeArguments[0], Collections.singletonList(String.class.getName()));
			}
		}
		return false;
	}
	
	/**
	 * For arrays only the component type is checked, so String[] qualifies.
	 */
	private boolean isStringArrayType(ITypeBinding iTypeBinding) {
		if (iTypeBinding != null && iTypeBinding.isArray()) {
			return AnnotationMatcher.matchesAnyType(iTypeBinding.getComponentType(), Collections.<String>singletonList(String.class.getName()));
		}
		return false;
	}

	private boolean isNumberArrayType(ITypeBinding iTypeBinding) {
		if (iTypeBinding != null && iTypeBinding.isArray()) {
			return AnnotationMatcher.matchesAnyType(iTypeBinding.getComponentType(), Collections.<String>singletonList(Number.class.getName()));
		}
		return false;
	}

	/**
	 * Lets callers change the version after construction, which changes the branch visit takes for
	 * loops visited afterwards.
	 */
	protected void setJavaVersion(String javaVersion) {
		this.javaVersion = javaVersion;
	}
}
