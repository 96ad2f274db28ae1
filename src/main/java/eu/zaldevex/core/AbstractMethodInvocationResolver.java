/*
 * Finds an addAll statement whose receiver is a plain name declared by the statement just before
 * it, and reports the statement through resolve. The declaration must have one fragment of that
 * name, initialized by a no-argument, non-anonymous creation of a Collection type, and the addAll
 * argument must not use the name. Nothing is rewritten here.
 */
package eu.zaldevex.core;

import java.util.Collection;

import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ExpressionStatement;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.VariableDeclarationStatement;

import eu.zaldevex.rules.api.AbstractASTRuleVisitor;
import eu.zaldevex.rules.api.AnnotationMatcher;
import eu.zaldevex.rules.api.NameUsageFinder;
import eu.zaldevex.rules.api.NodeUtils;

/**
 * Finds {@code c.addAll(src);} right after {@code X c = new Y<>();}, which could be
 * {@code X c = new Y<>(src);}.
 */
public abstract class AbstractMethodInvocationResolver extends AbstractASTRuleVisitor {

	@Override
	public boolean visit(MethodInvocation mi) {
		// The receiver must be a SimpleName so it can be compared with the declared variable, and
		// the call must be a whole statement so its boolean result is unused.
		if (!"addAll".equals(mi.getName() //$NON-NLS-1$
			.getIdentifier()) || mi.arguments()
				.size() != 1
				|| !(mi.getExpression() instanceof SimpleName receiver)
				|| !(mi.getParent() instanceof ExpressionStatement statement)) {
			return true;
		}
		VariableDeclarationStatement declaration = NodeUtils
			.findPreviousSiblingStatement(statement, VariableDeclarationStatement.class)
			.orElse(null);
		// A declaration such as List a = new ArrayList<>(), b; has two fragments and is skipped.
		if (declaration == null || declaration.fragments()
			.size() != 1) {
			return true;
		}
		VariableDeclarationFragment fragment = (VariableDeclarationFragment) declaration.fragments()
			.get(0);
		Expression source = (Expression) mi.arguments()
			.get(0);
		// Looks for uses of the receiver name inside the argument; any use rejects the match, as
		// in c.addAll(c), where moving the argument into the initializer would read c before it is
		// assigned.
		NameUsageFinder usageFinder = new NameUsageFinder(receiver);
		source.accept(usageFinder);
		if (!fragment.getName()
			.getIdentifier()
			.equals(receiver.getIdentifier()) || !(fragment.getInitializer() instanceof ClassInstanceCreation creation)
				|| !creation.arguments()
					.isEmpty()
				|| creation.getAnonymousClassDeclaration() != null
				|| !AnnotationMatcher.matchesAnyType(creation.resolveTypeBinding(),
						toTypeNameList(Collection.class.getName()))
				|| !usageFinder.getUsages()
					.isEmpty()) {
			return true;
		}
		resolve(statement);
		return true;
	}

	/**
	 * Called for each addAll statement that could move into the constructor; the default does
	 * nothing.
	 *
	 * @param node
	 *            the addAll statement
	 */
	public void resolve(ExpressionStatement node) {
		/* Consume event. */
	}
}
