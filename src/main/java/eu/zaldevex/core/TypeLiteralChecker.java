package eu.zaldevex.core;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.AbstractTypeDeclaration;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.TypeLiteral;

/**
 * Checks whether a {@link TypeLiteral} refers to a type other than a given
 * type declaration.
 */
class TypeLiteralChecker {

	static boolean isForeignTypeLiteral(TypeLiteral literal, AbstractTypeDeclaration declaration,
			CompilationUnit astRoot) {

		/*
		 * Find the type declaration belonging to the type the literal is associated with. We need
		 * to ensure this is the type, where the literal is located.
		 */

		ITypeBinding typeBinding = literal.getType()
			.resolveBinding();
		// A missing binding throws rather than guessing whether the literal is foreign.
		if (typeBinding == null) {
			throw new eu.zaldevex.rules.api.MissingBindingException(String.format("Cannot resolve type binding for type literal {%s}.", literal.toString())); //$NON-NLS-1$
		}

		// findDeclaringNode gives null for types declared outside this unit, so String.class
		// counts as foreign.
		ASTNode declaringNode = astRoot.findDeclaringNode(typeBinding);
		if (declaringNode == null) {
			/*
			 * We cannot obtain the type declaration for this type literal. We assume that the
			 * literal is not associated with our declaration.
			 */
			return true;
		}

		// Identity comparison: a literal of a nested or enclosing type counts as foreign to this
		// declaration.
		if (declaringNode != declaration) {
			/*
			 * If the type the type literal is associated with is not the declaration, we are
			 * inspecting, then we assume this is a type literal associated with another type.
			 */
			return true;
		}

		return false;
	}

	private TypeLiteralChecker() {
		/*
		 * Not meant to be instantiated.
		 */
	}

}
