package eu.zaldevex.core;

import java.util.List;

import org.eclipse.jdt.core.dom.ExpressionStatement;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;

/**
 * A non-private field with no reference in its own file, waiting for the reference search.
 */
public class UnusedFieldCandidate {

	private final VariableDeclarationFragment fragment;
	private final AccessModifier accessModifier;
	private final List<ExpressionStatement> referenceStatements;

	/**
	 * Holds the field fragment, its visibility and its write-only statements in its own file.
	 */
	public UnusedFieldCandidate(VariableDeclarationFragment fragment, AccessModifier accessModifier,
			List<ExpressionStatement> referenceStatements) {
		this.fragment = fragment;
		this.accessModifier = accessModifier;
		this.referenceStatements = referenceStatements;
	}

	/**
	 * @return the field fragment
	 */
	public VariableDeclarationFragment getFragment() {
		return fragment;
	}

	/**
	 * @return the visibility of the field
	 */
	public AccessModifier getAccessModifier() {
		return accessModifier;
	}

	/**
	 * @return the statements of the declaring file that only write the field
	 */
	public List<ExpressionStatement> getReferenceStatements() {
		return referenceStatements;
	}
}
