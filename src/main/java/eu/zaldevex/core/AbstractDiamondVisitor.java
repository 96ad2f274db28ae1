package eu.zaldevex.core;

import java.util.List;

import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.LambdaExpression;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.ParameterizedType;
import org.eclipse.jdt.core.dom.ReturnStatement;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.VariableDeclaration;
import org.eclipse.jdt.core.dom.VariableDeclarationExpression;
import org.eclipse.jdt.core.dom.VariableDeclarationStatement;
import org.eclipse.jdt.core.dom.rewrite.ListRewrite;

import eu.zaldevex.rules.api.AbstractASTRuleVisitor;
import eu.zaldevex.rules.api.AnnotationMatcher;
import eu.zaldevex.rules.api.NodeUtils;

/**
 * Replaces the explicit type arguments of a {@code new} with the diamond where
 * the target type has the same ones.
 */
public abstract class AbstractDiamondVisitor extends AbstractASTRuleVisitor {

	private final String javaVersion;

	/**
	 * @param javaVersion
	 *            the compliance level, a JavaCore version string such as "1.8"
	 */
	protected AbstractDiamondVisitor(String javaVersion) {
		this.javaVersion = javaVersion;
	}

	/**
	 * Removes the type arguments of the created type when its target type has
	 * the same type arguments.
	 */
	@Override
	public boolean visit(ClassInstanceCreation node) {
		if (!(node.getType() instanceof ParameterizedType type) || type.typeArguments()
			.isEmpty()) {
			return true;
		}
		if (node.getAnonymousClassDeclaration() != null
				&& JavaCore.compareJavaVersions(javaVersion, JavaCore.VERSION_9) < 0) {
			return true;
		}
		ITypeBinding targetType = findTargetType(node);
		ITypeBinding createdType = type.resolveBinding();
		if (targetType == null || createdType == null
				|| !AnnotationMatcher.sameTypes(targetType.getTypeArguments(), createdType.getTypeArguments())) {
			return true;
		}
		ListRewrite typeArguments = astRewrite.getListRewrite(type, ParameterizedType.TYPE_ARGUMENTS_PROPERTY);
		for (Object typeArgument : type.typeArguments()) {
			typeArguments.remove((ASTNode) typeArgument, null);
		}
		onRewrite();
		reportDiamond(type, NodeUtils.convertToTypedList(type.typeArguments(), Type.class));
		return true;
	}

	/**
	 * Called after the type arguments of the given type were removed.
	 */
	public void reportDiamond(ParameterizedType type, List<Type> typeArguments) {
		/* The default behaviour is to consume the event. */
	}

	/**
	 * The type the created value is assigned, returned or passed to; null where
	 * it has none that the diamond can take: a {@code var} local or an argument
	 * of a generic method takes its type from the created value itself.
	 */
	private ITypeBinding findTargetType(ClassInstanceCreation node) {
		ASTNode parent = node.getParent();
		if (parent instanceof VariableDeclaration declaration && declaration.getInitializer() == node) {
			if (parent.getParent() instanceof VariableDeclarationStatement statement && statement.getType()
				.isVar()
					|| parent.getParent() instanceof VariableDeclarationExpression expression && expression.getType()
						.isVar()) {
				return null;
			}
			return declaration.resolveBinding() == null ? null
					: declaration.resolveBinding()
						.getType();
		}
		if (parent instanceof Assignment assignment && assignment.getRightHandSide() == node) {
			return assignment.getLeftHandSide()
				.resolveTypeBinding();
		}
		if (parent instanceof ReturnStatement) {
			ASTNode scope = parent;
			while (scope != null && !(scope instanceof MethodDeclaration) && !(scope instanceof LambdaExpression)) {
				scope = scope.getParent();
			}
			IMethodBinding method = scope instanceof MethodDeclaration declaration ? declaration.resolveBinding() : null;
			return method == null ? null : method.getReturnType();
		}
		if (JavaCore.compareJavaVersions(javaVersion, JavaCore.VERSION_1_8) < 0) {
			return null;
		}
		IMethodBinding method = null;
		List<?> arguments = null;
		if (parent instanceof MethodInvocation invocation) {
			method = invocation.resolveMethodBinding();
			arguments = invocation.arguments();
		} else if (parent instanceof ClassInstanceCreation creation) {
			method = creation.resolveConstructorBinding();
			arguments = creation.arguments();
		}
		int index = arguments == null ? -1 : arguments.indexOf(node);
		if (method == null || method.isParameterizedMethod() || index < 0 || index >= method.getParameterTypes().length) {
			return null;
		}
		return method.getParameterTypes()[index];
	}
}
