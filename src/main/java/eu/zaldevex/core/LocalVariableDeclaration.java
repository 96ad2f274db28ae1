/*
 * Wraps a local declaration statement together with its only fragment, built only through the
 * factory method, which admits statements that declare one variable with the wanted name and an
 * initializer. Callers get the statement, the fragment or its initializer.
 */
package eu.zaldevex.core;

import java.util.Optional;

import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.VariableDeclarationStatement;

/**
 * A local variable declared alone, with an initializer, in its declaration statement.
 */
class LocalVariableDeclaration {

	private final VariableDeclarationStatement declarationStatement;
	private final VariableDeclarationFragment fragment;

	/**
	 * Private so that every instance passed the checks in findDeclaration.
	 */
	private LocalVariableDeclaration(VariableDeclarationStatement declarationStatement,
			VariableDeclarationFragment fragment) {
		this.declarationStatement = declarationStatement;
		this.fragment = fragment;
	}

	/**
	 * Present when the statement declares exactly one variable, with the given name and an
	 * initializer.
	 */
	static Optional<LocalVariableDeclaration> findDeclaration(VariableDeclarationStatement statement, String name) {
		// Declarations such as int a = 1, b = 2; are rejected even when one of them matches.
		if (statement.fragments()
			.size() != 1) {
			return Optional.empty();
		}
		VariableDeclarationFragment fragment = (VariableDeclarationFragment) statement.fragments()
			.get(0);
		// A matching name without an initializer also gives empty, so getInitializer never returns
		// null.
		if (!fragment.getName()
			.getIdentifier()
			.equals(name) || fragment.getInitializer() == null) {
			return Optional.empty();
		}
		return Optional.of(new LocalVariableDeclaration(statement, fragment));
	}

	Expression getInitializer() {
		return fragment.getInitializer();
	}

	VariableDeclarationFragment getFragment() {
		return fragment;
	}

	VariableDeclarationStatement getDeclarationStatement() {
		return declarationStatement;
	}
}
