/*
 * Walks one compilation unit and sorts its fields. A field declaration must pass the settings
 * check, the annotation check and the serialVersionUID check. Then each fragment accepted by
 * FieldFragmentFilter is checked by scanning the whole unit with a ReferenceCollector. A fragment
 * with no active or invalid reference becomes an unused field if the declaration is private, or a
 * candidate that needs a wider search if it is not. The walk must start at the CompilationUnit
 * root so that compilationUnit is set before any field is reached.
 */
package eu.zaldevex.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.AbstractTypeDeclaration;
import org.eclipse.jdt.core.dom.AnonymousClassDeclaration;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.ExpressionStatement;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.PrimitiveType;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.VariableDeclaration;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;

/**
 * Visitor to collect unused private fields and non-private unused field
 * candidates.
 */
public class UnusedFieldVisitor extends ASTVisitor {

	private CompilationUnit compilationUnit;
	private List<UnusedFieldWrapper> unusedFields = new ArrayList<>();
	private List<UnusedFieldCandidate> nonPrivateCandidates = new ArrayList<>();
	private Map<String, Boolean> settings;

	public UnusedFieldVisitor(Map<String, Boolean> settings) {
		this.settings = settings;
	}

	@Override
	public boolean visit(CompilationUnit cu) {
		this.compilationUnit = cu;
		return true;
	}

	@Override
	public boolean visit(AnonymousClassDeclaration node) {
		// Skipping this subtree means fields of anonymous classes are never examined.
		return false;
	}

	@Override
	public boolean visit(FieldDeclaration fieldDeclaration) {
		// Returning true skips this field but still descends into its children.
		if (!DeclarationUtils.isCheckEnabled(fieldDeclaration, settings)) {
			return true;
		}

		if (DeclarationUtils.hasOtherAnnotation(fieldDeclaration)) {
			return true;
		}

		// A static final long serialVersionUID is skipped along with its subtree.
		if (isSerialVersionUid(fieldDeclaration)) {
			return false;
		}

		AbstractTypeDeclaration typeDeclaration = eu.zaldevex.rules.api.NodeUtils.getSpecificAncestor(fieldDeclaration,
				AbstractTypeDeclaration.class);

		List<VariableDeclarationFragment> fragments = eu.zaldevex.rules.api.NodeUtils.convertToTypedList(fieldDeclaration.fragments(),
				VariableDeclarationFragment.class);
		for (VariableDeclarationFragment fragment : fragments) {

			if (!FieldFragmentFilter.isCandidate(fragment, settings)) {
				continue;
			}

			ReferenceCollector referenceCollector = new ReferenceCollector(fragment, typeDeclaration, settings);
			compilationUnit.accept(referenceCollector);

			if (referenceCollector.hasActiveReference() || referenceCollector.hasInvalidReference()) {
				continue;
			}
			// Only the first unreferenced fragment of a declaration is recorded, because returning
			// false ends both the loop and the descent. For example, with int a, b; and neither
			// field used, only a is recorded.
			recordCandidate(fieldDeclaration, fragment, referenceCollector);
			return false;
		}
		return true;
	}

	private void recordCandidate(FieldDeclaration fieldDeclaration, VariableDeclarationFragment fragment,
			ReferenceCollector referenceCollector) {
		List<ExpressionStatement> referenceStatements = referenceCollector.getReferenceStatements();
		// In Java a private field is reachable only inside its top-level type, so the scan of this
		// unit settles it.
		if (Modifier.isPrivate(fieldDeclaration.getModifiers())) {
			UnusedFieldWrapper unusedCandidateWrapper = new UnusedFieldWrapper(compilationUnit,
					AccessModifier.PRIVATE, fragment, referenceStatements, Collections.emptyList());
			unusedFields.add(unusedCandidateWrapper);
		} else {
			AccessModifier accessModifier = DeclarationUtils.getVisibility(fieldDeclaration);
			UnusedFieldCandidate unusedFieldCandidate = new UnusedFieldCandidate(fragment, accessModifier, referenceStatements);
			nonPrivateCandidates.add(unusedFieldCandidate);
		}
	}

	private boolean isSerialVersionUid(FieldDeclaration fieldDeclaration) {
		int modifiers = fieldDeclaration.getModifiers();
		// A match needs static and final modifiers, a fragment named serialVersionUID and the
		// primitive type long. For example, static final Long serialVersionUID does not match,
		// because Long is not primitive.
		if (Modifier.isStatic(modifiers) && Modifier.isFinal(modifiers)) {
			List<VariableDeclarationFragment> fragments = eu.zaldevex.rules.api.NodeUtils.convertToTypedList(fieldDeclaration.fragments(),
					VariableDeclarationFragment.class);
			String serialVersionUid = "serialVersionUID"; //$NON-NLS-1$
			boolean hasSerialVersionUid = fragments.stream()
				.map(VariableDeclaration::getName)
				.map(SimpleName::getIdentifier)
				.anyMatch(serialVersionUid::equals);
			if (hasSerialVersionUid) {
				Type type = fieldDeclaration.getType();
				if (type.isPrimitiveType()) {
					return "long".equals(((PrimitiveType) type).getPrimitiveTypeCode()
						.toString());
				}
			}
		}
		return false;
	}

	public CompilationUnit getCompilationUnit() {
		return this.compilationUnit;
	}

	public List<UnusedFieldWrapper> getUnusedFields() {
		return this.unusedFields;
	}

	public List<UnusedFieldCandidate> getNonPrivateCandidates() {
		return nonPrivateCandidates;
	}

}
