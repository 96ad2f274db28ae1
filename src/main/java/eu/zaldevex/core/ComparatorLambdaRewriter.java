/*
 * Rewrites Comparator lambdas into calls on Comparator, working as an AST visitor over a
 * compilation unit. For each lambda, ComparatorLambdaAnalyzer decides the match. Then either
 * naturalOrder/reverseOrder is built, or a comparing/comparingInt/comparingLong/comparingDouble
 * call with a key extractor, with .reversed() appended when the parameters were swapped.
 * Replacements are recorded on the inherited astRewrite rather than applied to the tree directly.
 * Type names that the generated code needs are registered as imports as they are created.
 */
package eu.zaldevex.core;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.CastExpression;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ExpressionMethodReference;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.LambdaExpression;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.Name;
import org.eclipse.jdt.core.dom.ParameterizedType;
import org.eclipse.jdt.core.dom.SimpleType;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.StructuralPropertyDescriptor;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.TypeMethodReference;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;

import eu.zaldevex.rules.api.AbstractImportRewriteVisitor;
import eu.zaldevex.rules.api.AnnotationMatcher;
import eu.zaldevex.rules.api.NodeUtils;

public class ComparatorLambdaRewriter extends AbstractImportRewriteVisitor implements LambdaCallListener {

	/**
	 * Package-visible so that ComparatorLambdaAnalyzer reads the same fully qualified names.
	 */
	static final String comparableClassName = Comparable.class.getName();
	static final String comparatorClassName = Comparator.class.getName();

	@Override
	public boolean visit(CompilationUnit unit) {
		// Imports for Comparator and Object are registered only when the superclass agrees to
		// visit the unit. Object is the type argument that getComparatorTypeArgument falls back
		// to.
		boolean visit = super.visit(unit);
		if (visit) {
			addImport(unit, comparatorClassName);
			addImport(unit, Object.class.getName());
		}
		return visit;
	}

	/**
	 * Always returns true, so lambdas nested inside this one are still visited even after it has
	 * been replaced.
	 */
	@Override
	public boolean visit(LambdaExpression node) {
		Optional<ComparatorLambdaMatch> optional = new ComparatorLambdaAnalyzer().analyze(node);
		if (!optional.isPresent()) {
			return true;
		}

		ComparatorLambdaMatch match = optional.get();
		MethodInvocation invocation;
		// A match without an extractor came from bare parameters, as in a.compareTo(b), and
		// becomes naturalOrder or reverseOrder.
		IMethodBinding extractor = match.getExtractor()
			.orElse(null);
		if (extractor == null) {
			invocation = createNaturalOrderInvocation(node, match);
		} else {
			invocation = createComparatorInvocation(node, match, extractor);
		}

		astRewrite.replace(node, invocation, null);
		onRewrite();
		onLambdaCall(node, invocation);
		return true;
	}

	private MethodInvocation createComparatorInvocation(LambdaExpression node, ComparatorLambdaMatch match,
			IMethodBinding extractor) {
		// Example: an extractor getAge() returning Integer selects comparingInt, giving
		// Comparator.comparingInt(Person::getAge), followed by .reversed() if the parameters were
		// swapped.
		String comparingMethodName = selectComparingMethodName(extractor);
		MethodInvocation invocation = createStaticComparatorCall(comparingMethodName, node);
		Expression comparatorArgument = createComparatorArgument(node, match, extractor);
		invocation.arguments()
			.add(comparatorArgument);

		if (match.isReversed()) {
			return appendReversed(invocation);
		}
		return invocation;
	}

	private Expression createComparatorArgument(LambdaExpression node, ComparatorLambdaMatch match,
			IMethodBinding extractor) {
		/*
		 * Prefer the declared parameter type, then the type argument of an
		 * enclosing cast, and only then the type binding of the parameter.
		 */
		Type type = match.getParameterType()
			.orElse(null);
		String variableName = match.getParameterName();
		// For (Person a, Person b) -> ..., this produces Person::getAge from a copy of the
		// declared type when isTypeInferable allows it.
		if (type != null && isTypeInferable(type, node)) {
			/*
			 * type reference
			 */
			return createTypeMethodReference((Type) astRewrite.createCopyTarget(type),
					extractor.getName());
		}

		CastExpression cast = match.getCast()
			.orElse(null);
		// With a cast such as (Comparator<Person>), this builds the lambda (Person a) ->
		// a.getAge(), reusing the first parameter's name.
		if (cast != null) {
			Type copiedTypeArgument = getComparatorTypeArgument(cast);
			return createKeyExtractorLambda(copiedTypeArgument, variableName, extractor.getName());
		}

		ITypeBinding declaringClass = match.getParameterTypeBinding();
		// When reversed, this builds a method reference on the type rebuilt from the binding,
		// including its type arguments. Otherwise it builds a name-based reference such as
		// Person::getAge.
		if (match.isReversed()) {
			return createTypeMethodReference(createParameterizedTypeFor(declaringClass, node), extractor.getName());
		}

		return createExpressionMethodReference(declaringClass, extractor.getName(), node);
	}

	/*
	 * Builds a type, including its type arguments, from a type binding.
	 */
	@SuppressWarnings("unchecked")
	private Type createParameterizedTypeFor(ITypeBinding binding, ASTNode context) {
		// This recurses through the type arguments: a binding for Map<String, List<Integer>>
		// yields the nested parameterized type Map<String, List<Integer>>, with each name produced
		// by createTypeName.
		AST ast = context.getAST();
		SimpleType simpleType = ast.newSimpleType(createTypeName(binding, context));
		ITypeBinding[] typeArguments = binding.getTypeArguments();
		if (typeArguments.length == 0) {
			return simpleType;
		}

		ParameterizedType result = ast.newParameterizedType(simpleType);
		List<Type> arguments = result.typeArguments();
		for (ITypeBinding typeArgument : typeArguments) {
			arguments.add(createParameterizedTypeFor(typeArgument, context));
		}

		return result;
	}

	/**
	 * The declared parameter type becomes an explicit type argument, as in
	 * Comparator.<String>naturalOrder(), when isTypeInferable allows it. Otherwise a single type
	 * argument is taken from an enclosing cast, and if there is neither, no type argument is
	 * written. The cast itself is left in place, because only the lambda node is replaced.
	 */
	private MethodInvocation createNaturalOrderInvocation(LambdaExpression node, ComparatorLambdaMatch match) {
		MethodInvocation invocation;

		if (match.isReversed()) {
			invocation = createStaticComparatorCall("reverseOrder", node);
		} else {
			invocation = createStaticComparatorCall("naturalOrder", node);
		}

		// infer type arguments from
		// comparator type
		Type type = match.getParameterType()
			.orElse(null);
		if (type != null && isTypeInferable(type, node)) {

			invocation.typeArguments()
				.add((Type) astRewrite.createCopyTarget(type));

		} else {
			CastExpression cast = match.getCast()
				.orElse(null);
			if (cast != null) {
				invocation.typeArguments()
					.add(getComparatorTypeArgument(cast));
			}
		}
		return invocation;
	}

	/**
	 * (Comparator<Foo>) gives a copy of Foo, while a raw (Comparator) or a cast with several type
	 * arguments gives Object.
	 */
	private Type getComparatorTypeArgument(CastExpression cast) {
		Type existingCast = cast.getType();
		if (existingCast.isParameterizedType()) {
			@SuppressWarnings("unchecked")
			List<Type> candidates = NodeUtils.convertToTypedList((((ParameterizedType) existingCast).typeArguments()),
					Type.class);
			if (candidates.size() == 1) {
				return (Type) astRewrite.createCopyTarget(candidates.get(0));
			}
		}
		// else instead use Object
		Name name = createTypeName(Object.class.getName(), cast);
		return astRewrite.getAST()
			.newSimpleType(name);
	}

	/**
	 * Finds the target type of the lambda from where it sits: a variable initializer, the right
	 * side of an assignment, or a method argument. It returns false only when that target has
	 * exactly one type argument equal to the declared parameter type. Example: Comparator<String>
	 * c = (String a, String b) -> a.compareTo(b) gives false, so callers add no explicit type. Any
	 * other position, or an unresolved method, gives true.
	 */
	private boolean isTypeInferable(Type type, LambdaExpression lambda) {
		ITypeBinding declaredBinding = type.resolveBinding();

		StructuralPropertyDescriptor location = lambda.getLocationInParent();
		ASTNode parent = lambda.getParent();
		ITypeBinding inferredBinding = null;
		if (location == VariableDeclarationFragment.INITIALIZER_PROPERTY) {
			VariableDeclarationFragment fragment = (VariableDeclarationFragment) parent;
			inferredBinding = fragment.resolveBinding()
				.getType();
		} else if (location == Assignment.RIGHT_HAND_SIDE_PROPERTY) {
			Assignment assignment = (Assignment) parent;
			inferredBinding = assignment.getLeftHandSide()
				.resolveTypeBinding();
		} else if (location == MethodInvocation.ARGUMENTS_PROPERTY) {
			MethodInvocation invocation = (MethodInvocation) parent;
			int index = invocation.arguments()
				.indexOf(lambda);
			IMethodBinding methodBinding = invocation.resolveMethodBinding();
			if (methodBinding != null && methodBinding.getMethodDeclaration() != null) {
				ITypeBinding[] parameterTypes = methodBinding.getMethodDeclaration()
					.getParameterTypes();
				// Clamping to the last parameter covers varargs, where the argument index can run
				// past the declared parameter list.
				inferredBinding = parameterTypes[Math.min(index, parameterTypes.length - 1)];
			}
		}
		if (inferredBinding != null) {
			ITypeBinding[] typeArguments = inferredBinding.getTypeArguments();
			if (typeArguments.length == 1 && AnnotationMatcher.isSameType(typeArguments[0], declaredBinding)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Produces a reference whose qualifier is a plain type name, such as Person::getAge, with the
	 * import registered through createTypeName.
	 */
	private ExpressionMethodReference createExpressionMethodReference(ITypeBinding declaringClass, String methodName,
			ASTNode context) {
		AST ast = context.getAST();
		ExpressionMethodReference result = ast.newExpressionMethodReference();
		result.setName(ast.newSimpleName(methodName));
		result.setExpression(createTypeName(declaringClass, context));
		return result;
	}

	private TypeMethodReference createTypeMethodReference(Type type, String methodName) {
		AST ast = astRewrite.getAST();
		TypeMethodReference result = ast.newTypeMethodReference();
		result.setName(ast.newSimpleName(methodName));
		result.setType(type);
		return result;
	}

	/**
	 * Type variables and local classes are referenced by their simple name, since they cannot be
	 * imported. For any other type, the erasure's qualified name is imported, so
	 * java.util.List<String> yields List.
	 */
	@SuppressWarnings("deprecation")
	private Name createTypeName(ITypeBinding binding, ASTNode context) {
		AST ast = context.getAST();
		Name typeName;
		if (binding.isTypeVariable() || binding.isLocal()) {
			typeName = ast.newName(binding.getName());
		} else {
			String qualifiedName = binding.getErasure()
				.getQualifiedName();
			addImport(getCompilationUnit(), qualifiedName);
			typeName = createTypeName(qualifiedName, context);
		}
		return typeName;
	}

	/**
	 * The parameter keeps its explicit type, such as (Person a) -> a.getAge(), so the lambda gets
	 * its type from the cast's type argument rather than relying on inference.
	 */
	@SuppressWarnings("unchecked")
	private Expression createKeyExtractorLambda(Type type, String variableName, String methodName) {
		// create lambda
		AST ast = astRewrite.getAST();

		LambdaExpression lambda = ast.newLambdaExpression();
		List<SingleVariableDeclaration> parameters = lambda.parameters();
		SingleVariableDeclaration object = ast.newSingleVariableDeclaration();
		object.setType(type);
		object.setName(ast.newSimpleName(variableName));
		parameters.add(object);

		MethodInvocation invocation = ast.newMethodInvocation();
		invocation.setName(ast.newSimpleName(methodName));
		invocation.setExpression(ast.newSimpleName(variableName));

		lambda.setBody(invocation);
		return lambda;
	}

	/**
	 * Only the boxed Integer, Long and Double return types choose a primitive-specialised method;
	 * every other type, including other boxed numbers, uses comparing.
	 */
	private String selectComparingMethodName(IMethodBinding extractor) {
		ITypeBinding returnType = extractor.getReturnType();
		if (AnnotationMatcher.isContentOfType(returnType, Integer.class.getName())) {
			return "comparingInt";
		} else if (AnnotationMatcher.isContentOfType(returnType, Long.class.getName())) {
			return "comparingLong";
		} else if (AnnotationMatcher.isContentOfType(returnType, Double.class.getName())) {
			return "comparingDouble";
		} else {
			return "comparing";
		}
	}

	/**
	 * Builds an unqualified-argument call Comparator.<name>(); callers add any type or value
	 * arguments afterwards.
	 */
	@SuppressWarnings("deprecation")
	private MethodInvocation createStaticComparatorCall(String comparingName, ASTNode context) {
		AST ast = context.getAST();
		MethodInvocation comparingCall = ast.newMethodInvocation();
		comparingCall.setName(ast.newSimpleName(comparingName));
		comparingCall.setExpression(createTypeName(comparatorClassName, context));
		return comparingCall;
	}

	/**
	 * Wraps the given call as its receiver, turning comparing(...) into comparing(...).reversed().
	 */
	private MethodInvocation appendReversed(MethodInvocation comparingCall) {
		AST ast = astRewrite.getAST();
		MethodInvocation invocation = ast.newMethodInvocation();
		invocation.setName(ast.newSimpleName("reversed"));
		invocation.setExpression(comparingCall);
		return invocation;
	}

}
