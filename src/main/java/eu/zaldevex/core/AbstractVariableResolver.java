/*
 * Changes a local StringBuffer declaration to StringBuilder when no declared buffer leaves plain
 * call chains in its enclosing scope. visit accepts a statement only if every fragment is
 * initialized by a non-anonymous new StringBuffer(...) and escapes finds no escaping use. It then
 * replaces the declared type and each creation's type, calls onRewrite, and calls the
 * visitVariableDeclarationStatement hook.
 */
package eu.zaldevex.core;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.AnonymousClassDeclaration;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.ExpressionStatement;
import org.eclipse.jdt.core.dom.LambdaExpression;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.VariableDeclarationStatement;

import eu.zaldevex.rules.api.AbstractASTRuleVisitor;
import eu.zaldevex.rules.api.AnnotationMatcher;
import eu.zaldevex.rules.api.NameUsageFinder;

/**
 * Turns a local StringBuffer that does not escape into a StringBuilder, e.g.
 * {@code StringBuffer sb = new StringBuffer();} becomes
 * {@code StringBuilder sb = new StringBuilder();}.
 */
public class AbstractVariableResolver extends AbstractASTRuleVisitor implements VariableDeclarationStatementVisitor {

	private static final String STRING_BUFFER = "java.lang.StringBuffer"; //$NON-NLS-1$

	@Override
	public boolean visit(VariableDeclarationStatement statement) {
		if (!AnnotationMatcher.isContentOfType(statement.getType()
			.resolveBinding(), STRING_BUFFER)) {
			return true;
		}
		// The fragments share one type, so a single unsuitable fragment leaves the whole statement
		// unchanged, e.g. StringBuffer a = new StringBuffer(), b = other;.
		for (Object object : statement.fragments()) {
			VariableDeclarationFragment fragment = (VariableDeclarationFragment) object;
			if (!(fragment.getInitializer() instanceof ClassInstanceCreation creation)
					|| creation.getAnonymousClassDeclaration() != null
					|| !AnnotationMatcher.isContentOfType(creation.resolveTypeBinding(), STRING_BUFFER)
					|| escapes(fragment.getName(), statement.getParent())) {
				return true;
			}
		}
		AST ast = statement.getAST();
		astRewrite.replace(statement.getType(), ast.newSimpleType(ast.newSimpleName("StringBuilder")), null); //$NON-NLS-1$
		for (Object object : statement.fragments()) {
			ClassInstanceCreation creation = (ClassInstanceCreation) ((VariableDeclarationFragment) object)
				.getInitializer();
			// The cast holds because the loop above checked every initializer.
			astRewrite.replace(creation.getType(), ast.newSimpleType(ast.newSimpleName("StringBuilder")), null); //$NON-NLS-1$
		}
		onRewrite();
		visitVariableDeclarationStatement(statement);
		return true;
	}

	/**
	 * @return true when a reference to the variable is no call receiver, sits in
	 *         a lambda or anonymous class, or a call chain on it hands the buffer
	 *         on
	 */
	private static boolean escapes(SimpleName name, ASTNode scope) {
		// The scope is the statement's parent, so usages are searched in the enclosing block.
		NameUsageFinder finder = new NameUsageFinder(name);
		scope.accept(finder);
		for (SimpleName usage : finder.getUsages()) {
			if (usage == name) {
				continue;
			}
			// A usage anywhere inside a lambda or anonymous class between the name and the scope
			// counts as an escape.
			for (ASTNode node = usage; node != scope; node = node.getParent()) {
				if (node instanceof LambdaExpression || node instanceof AnonymousClassDeclaration) {
					return true;
				}
			}
			// Every other usage must be a call receiver; return sb or foo(sb) escapes.
			if (usage.getLocationInParent() != MethodInvocation.EXPRESSION_PROPERTY) {
				return true;
			}
			MethodInvocation call = (MethodInvocation) usage.getParent();
			// The chain is followed while calls return StringBuffer. sb.append(a).append(b); ends
			// at a statement and is fine; x = sb.append(a) escapes; sb.toString() returns String
			// and ends the walk.
			while (AnnotationMatcher.isContentOfType(call.resolveTypeBinding(), STRING_BUFFER)) {
				if (call.getLocationInParent() == MethodInvocation.EXPRESSION_PROPERTY) {
					call = (MethodInvocation) call.getParent();
				} else if (call.getLocationInParent() != ExpressionStatement.EXPRESSION_PROPERTY) {
					return true;
				} else {
					break;
				}
			}
		}
		return false;
	}
}
