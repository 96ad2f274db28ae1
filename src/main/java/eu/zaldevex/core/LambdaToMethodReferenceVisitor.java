package eu.zaldevex.core;

import java.util.Arrays;
import java.util.List;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.AbstractTypeDeclaration;
import org.eclipse.jdt.core.dom.AnonymousClassDeclaration;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.CreationReference;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ExpressionMethodReference;
import org.eclipse.jdt.core.dom.ExpressionStatement;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.LambdaExpression;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.Name;
import org.eclipse.jdt.core.dom.ParameterizedType;
import org.eclipse.jdt.core.dom.ReturnStatement;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.Statement;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.TypeMethodReference;
import org.eclipse.jdt.core.dom.VariableDeclaration;

import eu.zaldevex.rules.api.AbstractImportRewriteVisitor;
import eu.zaldevex.rules.api.NameUsageFinder;
import eu.zaldevex.rules.api.NodeUtils;

/**
 * Replaces lambdas that only pass their parameters on with method or creation references:
 * {@code x -> System.out.println(x)} becomes {@code System.out::println}, {@code s -> s.length()}
 * becomes {@code String::length}, {@code () -> new ArrayList<>()} becomes {@code ArrayList::new}.
 */
public class LambdaToMethodReferenceVisitor extends AbstractImportRewriteVisitor {

	@Override
	public boolean visit(LambdaExpression node) {
		Expression expression = findSingleExpression(node.getBody());
		List<VariableDeclaration> parameters = NodeUtils.convertToTypedList(node.parameters(),
				VariableDeclaration.class);
		AST ast = node.getAST();
		if (expression instanceof ClassInstanceCreation creation) {
			if (creation.getAnonymousClassDeclaration() != null || creation.getExpression() != null
					|| !creation.typeArguments()
						.isEmpty()
					|| !isParameterList(creation.arguments(), parameters)) {
				return true;
			}
			Type type = creation.getType();
			// A diamond type cannot stand before ::new, its raw type can.
			if (type instanceof ParameterizedType parameterized && parameterized.typeArguments()
				.isEmpty()) {
				type = parameterized.getType();
			}
			CreationReference reference = ast.newCreationReference();
			reference.setType((Type) astRewrite.createCopyTarget(type));
			replace(node, reference);
			reportCreationReference(node, type);
			return true;
		}
		if (!(expression instanceof MethodInvocation invocation) || !invocation.typeArguments()
			.isEmpty()) {
			return true;
		}
		IMethodBinding method = invocation.resolveMethodBinding();
		if (method == null) {
			return true;
		}
		boolean isStatic = Modifier.isStatic(method.getModifiers());
		Expression receiver = invocation.getExpression();
		if (isParameterList(invocation.arguments(), parameters)) {
			if ((receiver != null && (mentionsAny(receiver, parameters)
					|| !SideEffectFreeChecker.isSideEffectFree(receiver)))
					|| (isStatic && isAmbiguous(method, parameters.size()))) {
				return true;
			}
			Expression referenceExpression;
			if (receiver != null) {
				referenceExpression = (Expression) astRewrite.createCopyTarget(receiver);
			} else if (isStatic) {
				referenceExpression = typeName(method.getDeclaringClass(), node);
			} else if (!isMemberOfThis(method, node)) {
				return true;
			} else {
				referenceExpression = ast.newThisExpression();
			}
			ExpressionMethodReference reference = ast.newExpressionMethodReference();
			reference.setExpression(referenceExpression);
			reference.setName(ast.newSimpleName(invocation.getName()
				.getIdentifier()));
			replace(node, reference);
			reportMethodReference(node, receiver != null ? receiver : referenceExpression, invocation.getName());
			return true;
		}
		if (parameters.isEmpty() || isStatic || !(receiver instanceof SimpleName receiverName)
				|| !receiverName.getIdentifier()
					.equals(parameters.get(0)
						.getName()
						.getIdentifier())
				|| !isParameterList(invocation.arguments(), parameters.subList(1, parameters.size()))
				|| isAmbiguous(method, parameters.size())) {
			return true;
		}
		Type type = LambdaUtils.getDeclaredType(parameters.get(0))
			.orElse(null);
		Type referenceType;
		if (type != null) {
			referenceType = (Type) astRewrite.createCopyTarget(type);
		} else {
			IVariableBinding parameterBinding = parameters.get(0)
				.resolveBinding();
			if (parameterBinding == null) {
				return true;
			}
			type = ast.newSimpleType(typeName(parameterBinding.getType(), node));
			referenceType = type;
		}
		TypeMethodReference reference = ast.newTypeMethodReference();
		reference.setType(referenceType);
		reference.setName(ast.newSimpleName(invocation.getName()
			.getIdentifier()));
		replace(node, reference);
		reportTypeMethodReference(node, type, invocation.getName());
		return true;
	}

	/**
	 * Called after a lambda became {@code expression::methodName}; the default does nothing.
	 */
	public void reportMethodReference(LambdaExpression node, Expression expression, SimpleName methodName) {
		/* Consume event. */
	}

	/**
	 * Called after a lambda became {@code type::new}; the default does nothing.
	 */
	public void reportCreationReference(LambdaExpression node, Type type) {
		/* Consume event. */
	}

	/**
	 * Called after a lambda became {@code Type::methodName}; the default does nothing.
	 */
	public void reportTypeMethodReference(LambdaExpression node, Type type, SimpleName methodName) {
		/* Consume event. */
	}

	private void replace(LambdaExpression node, Expression reference) {
		astRewrite.replace(node, reference, null);
		onRewrite();
	}

	private Name typeName(ITypeBinding type, ASTNode context) {
		String qualifiedName = type.getErasure()
			.getQualifiedName();
		addImport(getCompilationUnit(), qualifiedName);
		return createTypeName(qualifiedName, context);
	}

	/**
	 * The single expression of an expression body, or of a block holding one expression statement
	 * or one return of a value; else null.
	 */
	private static Expression findSingleExpression(ASTNode body) {
		if (body instanceof Expression expression) {
			return expression;
		}
		Statement statement = NodeUtils.findSingleBlockStatement((Block) body, Statement.class)
			.orElse(null);
		if (statement instanceof ExpressionStatement expressionStatement) {
			return expressionStatement.getExpression();
		}
		if (statement instanceof ReturnStatement returnStatement) {
			return returnStatement.getExpression();
		}
		return null;
	}

	private static boolean isParameterList(List<?> arguments, List<VariableDeclaration> parameters) {
		if (arguments.size() != parameters.size()) {
			return false;
		}
		for (int i = 0; i < arguments.size(); i++) {
			if (!(arguments.get(i) instanceof SimpleName name) || !name.getIdentifier()
				.equals(parameters.get(i)
					.getName()
					.getIdentifier())) {
				return false;
			}
		}
		return true;
	}

	private static boolean mentionsAny(Expression expression, List<VariableDeclaration> parameters) {
		return parameters.stream()
			.anyMatch(parameter -> {
				NameUsageFinder finder = new NameUsageFinder(parameter.getName());
				expression.accept(finder);
				return !finder.getUsages()
					.isEmpty();
			});
	}

	/**
	 * Whether the method is a member of the innermost type around the node, the object a bare
	 * {@code this} there stands for; not so for a method of an enclosing type called from an
	 * anonymous or inner class.
	 */
	private static boolean isMemberOfThis(IMethodBinding method, ASTNode node) {
		ASTNode type = node.getParent();
		while (!(type instanceof AbstractTypeDeclaration || type instanceof AnonymousClassDeclaration)) {
			type = type.getParent();
		}
		ITypeBinding binding = type instanceof AbstractTypeDeclaration declaration ? declaration.resolveBinding()
				: ((AnonymousClassDeclaration) type).resolveBinding();
		return binding != null && binding.isSubTypeCompatible(method.getDeclaringClass());
	}

	/**
	 * A type reference {@code Type::name} is ambiguous when the type has both a static method of
	 * that name taking all lambda parameters and an instance one taking all but the first, as with
	 * {@code Integer::toString}.
	 */
	private static boolean isAmbiguous(IMethodBinding method, int parameterCount) {
		IMethodBinding[] methods = method.getDeclaringClass()
			.getErasure()
			.getDeclaredMethods();
		boolean staticMatch = Arrays.stream(methods)
			.anyMatch(other -> other.getName()
				.equals(method.getName()) && Modifier.isStatic(other.getModifiers())
					&& other.getParameterTypes().length == parameterCount);
		boolean instanceMatch = Arrays.stream(methods)
			.anyMatch(other -> other.getName()
				.equals(method.getName()) && !Modifier.isStatic(other.getModifiers())
					&& other.getParameterTypes().length == parameterCount - 1);
		return staticMatch && instanceMatch;
	}
}
