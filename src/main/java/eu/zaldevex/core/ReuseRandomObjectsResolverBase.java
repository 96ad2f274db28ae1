/*
 * Moves a local Random, created with new inside a method, into a private field declared just
 * before that method, so that the method reuses one object. visit filters each local declaration
 * statement, builds the field through astRewrite by moving the declaration fragment into it, then
 * removes the statement and calls onRewrite and reportFinding. movedNames lives across visits, so
 * two methods of one class cannot both move a variable of the same name. isReassigned scans the
 * method body for assignments to the variable.
 */
package eu.zaldevex.core;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.VariableDeclarationStatement;

import eu.zaldevex.rules.api.AbstractASTRuleVisitor;
import eu.zaldevex.rules.api.AnnotationMatcher;
import eu.zaldevex.rules.api.NodeUtils;

/**
 * Moves a {@code Random} that a method creates on each call into a private field of its class, so
 * that one object is reused.
 */
public class ReuseRandomObjectsResolverBase extends AbstractASTRuleVisitor {

	/** The names of the fields already made in each class, so that no name is declared twice. */
	private final Map<TypeDeclaration, Set<String>> movedNames = new HashMap<>();

	/**
	 * A statement is moved only if it has exactly one fragment, a no-argument and non-anonymous
	 * instance creation, a type matched against java.util.Random, an enclosing method with a body
	 * directly inside a class, a name not taken in the class and no reassignment. The movedNames
	 * add is the last test, so a name is recorded only when all other tests passed; a second
	 * variable r in another method of the same class is then left in place.
	 */
	@Override
	public boolean visit(VariableDeclarationStatement statement) {
		if (statement.fragments()
			.size() != 1) {
			return true;
		}
		VariableDeclarationFragment fragment = (VariableDeclarationFragment) statement.fragments()
			.get(0);
		MethodDeclaration method = NodeUtils.getSpecificAncestor(statement, MethodDeclaration.class);
		if (!(fragment.getInitializer() instanceof ClassInstanceCreation creation) || !creation.arguments()
			.isEmpty() || creation.getAnonymousClassDeclaration() != null
				|| !AnnotationMatcher.matchesAnyType(statement.getType()
					.resolveBinding(), Collections.singletonList("java.util.Random")) //$NON-NLS-1$
				|| method == null || method.getBody() == null
				|| !(method.getParent() instanceof TypeDeclaration type) || type.isInterface()
				|| IdentifierNames.isNameTaken(type, fragment.getName()) || isReassigned(method, fragment.getName())
				|| !movedNames.computeIfAbsent(type, key -> new HashSet<>())
					.add(fragment.getName()
						.getIdentifier())) {
			return true;
		}
		AST ast = statement.getAST();
		FieldDeclaration field = ast.newFieldDeclaration((VariableDeclarationFragment) astRewrite.createMoveTarget(fragment));
		// The type node stays with the removed statement, so the field gets a copy.
		field.setType((Type) astRewrite.createCopyTarget(statement.getType()));
		field.modifiers()
			.add(ast.newModifier(Modifier.ModifierKeyword.PRIVATE_KEYWORD));
		// A static method cannot reach an instance field, so the field is static when the method
		// is.
		if (Modifier.isStatic(method.getModifiers())) {
			field.modifiers()
				.add(ast.newModifier(Modifier.ModifierKeyword.STATIC_KEYWORD));
		}
		astRewrite.getListRewrite(type, TypeDeclaration.BODY_DECLARATIONS_PROPERTY)
			.insertBefore(field, method, null);
		// The fragment is already moved to the field, so removing the statement drops only the
		// rest of the local declaration.
		astRewrite.remove(statement, null);
		onRewrite();
		reportFinding(statement);
		return true;
	}

	/**
	 * Called with each declaration statement that was moved; does nothing here.
	 */
	public void reportFinding(VariableDeclarationStatement statement) {
		// hook for resolvers
	}

	private static boolean isReassigned(MethodDeclaration method, SimpleName name) {
		// A one-element array, because the anonymous visitor can only use effectively final
		// locals; an assignment anywhere in the body whose left side resolves to the variable's
		// binding sets it.
		boolean[] reassigned = { false };
		method.getBody()
			.accept(new ASTVisitor() {
				@Override
				public boolean visit(Assignment assignment) {
					if (assignment.getLeftHandSide() instanceof SimpleName left && name.resolveBinding()
						.isEqualTo(left.resolveBinding())) {
						reassigned[0] = true;
					}
					return true;
				}
			});
		return reassigned[0];
	}
}
