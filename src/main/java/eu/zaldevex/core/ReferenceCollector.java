package eu.zaldevex.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.AbstractTypeDeclaration;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ExpressionStatement;
import org.eclipse.jdt.core.dom.FieldAccess;
import org.eclipse.jdt.core.dom.IBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.QualifiedName;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;

/**
 * Sorts the references to one field, or local variable, in the visited unit: statements of a block
 * or switch that only assign it a value free of side effects can go with it; any other use keeps it.
 */
public class ReferenceCollector extends ASTVisitor {

	private final VariableDeclarationFragment fragment;
	private final IVariableBinding fieldBinding;
	private final boolean removeSideEffects;
	private boolean activeReference;
	private boolean invalidReference;
	private final List<ExpressionStatement> referenceStatements = new ArrayList<>();

	/**
	 * A collector for the references to the field of the fragment, declared in the given type.
	 */
	public ReferenceCollector(VariableDeclarationFragment fragment, AbstractTypeDeclaration declaringType,
			Map<String, Boolean> settings) {
		this.fragment = fragment;
		this.fieldBinding = fragment.resolveBinding();
		this.removeSideEffects = settings.getOrDefault("remove-initializers-side-effects", false); //$NON-NLS-1$
	}

	@Override
	public boolean visit(SimpleName name) {
		if (name == fragment.getName() || !name.getIdentifier()
			.equals(fragment.getName()
				.getIdentifier())) {
			return true;
		}
		IBinding binding = name.resolveBinding();
		if (binding == null) {
			invalidReference = true;
		} else if (binding.isEqualTo(fieldBinding)) {
			collect(name);
		}
		return true;
	}

	private void collect(SimpleName name) {
		ASTNode access = name;
		Expression qualifier = null;
		if (name.getLocationInParent() == FieldAccess.NAME_PROPERTY) {
			access = name.getParent();
			qualifier = ((FieldAccess) access).getExpression();
		} else if (name.getLocationInParent() == QualifiedName.NAME_PROPERTY) {
			access = name.getParent();
			qualifier = ((QualifiedName) access).getQualifier();
		}
		if (access.getLocationInParent() != Assignment.LEFT_HAND_SIDE_PROPERTY) {
			activeReference = true;
			return;
		}
		Assignment assignment = (Assignment) access.getParent();
		if (assignment.getOperator() != Assignment.Operator.ASSIGN
				|| assignment.getLocationInParent() != ExpressionStatement.EXPRESSION_PROPERTY
				|| !assignment.getParent().getLocationInParent().isChildListProperty()) {
			activeReference = true;
			return;
		}
		boolean sideEffectFree = SideEffectFreeChecker.isSideEffectFree(assignment.getRightHandSide())
				&& (qualifier == null || SideEffectFreeChecker.isSideEffectFree(qualifier));
		if (sideEffectFree || removeSideEffects) {
			referenceStatements.add((ExpressionStatement) assignment.getParent());
		} else {
			invalidReference = true;
		}
	}

	/**
	 * @return true when the field is read or written in a way that cannot be removed
	 */
	public boolean hasActiveReference() {
		return activeReference;
	}

	/**
	 * @return true when a name of the field is unresolved or a write has side effects
	 */
	public boolean hasInvalidReference() {
		return invalidReference;
	}

	/**
	 * @return the statements that only write the field, in visit order
	 */
	public List<ExpressionStatement> getReferenceStatements() {
		return referenceStatements;
	}
}
