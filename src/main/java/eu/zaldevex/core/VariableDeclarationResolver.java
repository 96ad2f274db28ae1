/*
 * Abstract visitor base that gives subclasses a helper to map a field access or a name expression
 * to its VariableDeclarationFragment. The lookup resolves the expression's binding and asks the
 * enclosing compilation unit for the declaring node. Null is returned for other expression kinds,
 * for a missing binding, or when the declaration is not a fragment.
 */
package eu.zaldevex.core;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.FieldAccess;
import org.eclipse.jdt.core.dom.IBinding;
import org.eclipse.jdt.core.dom.Name;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;

import eu.zaldevex.rules.api.NodeUtils;

public abstract class VariableDeclarationResolver extends ASTVisitor {

	
	/**
	 * 
	 * Resolves the declaration {@link VariableDeclarationFragment} of the given
	 * expression. If the expression is neither a {@link FieldAccess}, nor a
	 * {@link Name} then this method returns <code>null</code>.
	 * 
	 * @param expression
	 *            expression to resolve
	 * @return the declaring fragment or <code>null</code>
	 */
	protected VariableDeclarationFragment resolveVariableDeclaration(Expression expression) {
		VariableDeclarationFragment declaration = null;
		// The lookup is limited to the compilation unit that contains the expression.
		CompilationUnit compilationUnit = NodeUtils.getSpecificAncestor(expression, CompilationUnit.class);
		switch (expression.getNodeType()) {
		case ASTNode.FIELD_ACCESS:
			FieldAccess fieldAccess = (FieldAccess) expression;
			declaration = findFieldDeclaration(compilationUnit, fieldAccess);
			break;
		case ASTNode.SIMPLE_NAME:
		// A qualified name such as a.b resolves to the binding of the whole name, which is the
		// field b.
		case ASTNode.QUALIFIED_NAME:
			Name name = (Name) expression;
			declaration = findNameDeclaration(compilationUnit, name);
			break;
		// Every other expression kind, for example a method invocation, falls through with
		// declaration still null.
		default:
			break;
		}
		return declaration;
	}
	
	protected VariableDeclarationFragment findFieldDeclaration(CompilationUnit artefact, FieldAccess fieldAccess) {
		// resolveFieldBinding can return null; findBindingDeclaration turns that into a null
		// result.
		IBinding binding = fieldAccess.resolveFieldBinding();
		return findBindingDeclaration(artefact, binding);
	}

	protected VariableDeclarationFragment findNameDeclaration(CompilationUnit artefact, Name name) {
		IBinding binding = name.resolveBinding();
		return findBindingDeclaration(artefact, binding);
	}

	protected VariableDeclarationFragment findBindingDeclaration(CompilationUnit artefact, IBinding binding) {
		if (binding == null) {
			return null;
		}
		// findDeclaringNode returns null for bindings not declared in this compilation unit. A
		// method parameter, declared by a SingleVariableDeclaration, also yields null below
		// because it is not a fragment.
		ASTNode node = artefact.findDeclaringNode(binding);
		if (node instanceof VariableDeclarationFragment) {
			return (VariableDeclarationFragment) node;
		} else {
			return null;
		}
	}
}
