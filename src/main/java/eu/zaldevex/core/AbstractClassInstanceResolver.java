package eu.zaldevex.core;

import java.util.List;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.Annotation;
import org.eclipse.jdt.core.dom.AnonymousClassDeclaration;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.SuperFieldAccess;
import org.eclipse.jdt.core.dom.SuperMethodInvocation;
import org.eclipse.jdt.core.dom.ThisExpression;

import eu.zaldevex.rules.api.AbstractASTRuleVisitor;
import eu.zaldevex.rules.api.NodeUtils;
import eu.zaldevex.rules.api.SimpleNameCollector;

/**
 * Finds anonymous classes of a functional interface that could be lambdas: one method and
 * nothing that refers to the anonymous instance itself.
 */
public abstract class AbstractClassInstanceResolver extends AbstractASTRuleVisitor {

	@Override
	public boolean visit(AnonymousClassDeclaration node) {
		if (node.getLocationInParent() != ClassInstanceCreation.ANONYMOUS_CLASS_DECLARATION_PROPERTY) {
			return true;
		}
		ClassInstanceCreation creation = (ClassInstanceCreation) node.getParent();
		ITypeBinding type = creation.getType()
			.resolveBinding();
		MethodDeclaration method = NodeUtils.findSingletonListElement(node.bodyDeclarations(), MethodDeclaration.class)
			.orElse(null);
		if (type == null || !type.isInterface() || type.getFunctionalInterfaceMethod() == null || method == null
				|| method.getBody() == null || !method.typeParameters()
					.isEmpty()
				|| method.modifiers()
					.stream()
					.anyMatch(modifier -> modifier instanceof Annotation annotation
							&& !"Override".equals(annotation.getTypeName() //$NON-NLS-1$
								.getFullyQualifiedName()))
				|| refersToItself(node, method) || clashesWithEnclosingNames(node, method)) {
			return true;
		}
		visitClassInstanceCreation(creation, method.parameters(), method.getBody());
		return true;
	}

	/**
	 * Called for each anonymous class that could be a lambda; the default does nothing.
	 *
	 * @param node
	 *            the creation of the anonymous class
	 * @param params
	 *            the parameters of its method
	 * @param body
	 *            the body of its method
	 */
	public void visitClassInstanceCreation(ClassInstanceCreation node, List<SingleVariableDeclaration> params,
			Block body) {
		/* Consume event. */
	}

	/**
	 * {@code this}, {@code super}, a recursive call or the use of an own field means the
	 * anonymous instance itself is needed.
	 */
	private static boolean refersToItself(AnonymousClassDeclaration node, MethodDeclaration method) {
		IMethodBinding methodBinding = method.resolveBinding();
		boolean[] found = { false };
		method.getBody()
			.accept(new ASTVisitor() {
				@Override
				public boolean visit(ThisExpression thisExpression) {
					found[0] |= thisExpression.getQualifier() == null;
					return true;
				}

				@Override
				public boolean visit(SuperMethodInvocation invocation) {
					found[0] = true;
					return true;
				}

				@Override
				public boolean visit(SuperFieldAccess access) {
					found[0] = true;
					return true;
				}

				@Override
				public boolean visit(MethodInvocation invocation) {
					found[0] |= methodBinding != null && methodBinding.isEqualTo(invocation.resolveMethodBinding());
					return true;
				}
			});
		FieldReferenceCollector fields = new FieldReferenceCollector(node);
		method.getBody()
			.accept(fields);
		return found[0] || fields.getFieldNameRefs()
			.findAny()
			.isPresent()
				|| fields.getThisExpressions()
					.findAny()
					.isPresent();
	}

	/**
	 * A lambda shares the scope of its enclosing method, so its parameters and locals must not
	 * clash with names declared there.
	 */
	private static boolean clashesWithEnclosingNames(AnonymousClassDeclaration node, MethodDeclaration method) {
		MethodDeclaration enclosing = NodeUtils.getSpecificAncestor(node, MethodDeclaration.class);
		if (enclosing == null) {
			return false;
		}
		DeclaredNameCollector enclosingNames = new DeclaredNameCollector(node, List.of(enclosing, enclosing.getBody()));
		enclosing.accept(enclosingNames);
		SimpleNameCollector ownNames = new SimpleNameCollector();
		method.parameters()
			.forEach(parameter -> ((ASTNode) parameter).accept(ownNames));
		method.getBody()
			.accept(ownNames);
		return ownNames.getSimpleNames()
			.stream()
			.filter(SimpleName::isDeclaration)
			.map(SimpleName::getIdentifier)
			.anyMatch(identifier -> enclosingNames.getDeclaredNames()
				.stream()
				.anyMatch(name -> name.getIdentifier()
					.equals(identifier)));
	}
}
