/*
 * Finds fields that nothing uses across a list of compilation units. Each unit is parsed and
 * visited by UnusedFieldVisitor, which reports unused private fields directly and hands back
 * non-private candidates. Each candidate is checked with a JDT reference search, and every unit
 * that references it is scanned by a ReferenceCollector. Parsed ASTs are kept in a map by path for
 * the whole run. Every unit touched by a result is gathered in affectedUnits.
 */
package eu.zaldevex.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.dom.AbstractTypeDeclaration;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.ExpressionStatement;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.search.IJavaSearchConstants;
import org.eclipse.jdt.core.search.SearchPattern;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class to find unused fields.
 */
public class UnusedFieldSearcher {

	private static final Logger logger = LoggerFactory.getLogger(UnusedFieldSearcher.class);

	private String projectScope;

	/**
	 * This set is never cleared, so a second call to findUnusedFields adds to the units of the
	 * first.
	 */
	private Set<ICompilationUnit> affectedUnits = new HashSet<>();
	
	public UnusedFieldSearcher(String projectScope) {
		this.projectScope = projectScope;
	}

	/**
	 * Find unused fields.
	 * 
	 * @param units
	 *            Collection of Compilation Units to search.
	 * @param settings
	 *            The settings for the search.
	 * @param progressMonitor
	 *            Instance of the {@link SubMonitor} class.
	 * @return {@link List} of the unused fields found.
	 */
	public List<UnusedFieldWrapper> findUnusedFields(List<ICompilationUnit> units, Map<String, Boolean> settings, SubMonitor progressMonitor) {
		List<UnusedFieldWrapper> result = new ArrayList<>();
		Map<IPath, CompilationUnit> compilationUnits = new HashMap<>();
		for (ICompilationUnit unit : units) {
			CompilationUnit compilationUnit = eu.zaldevex.rules.api.CompilationUnitFactory.parse(unit);
			// Registers the AST so findReferences reuses it when this unit turns up as a
			// referencing unit for a later candidate.
			compilationUnits.put(unit.getPath(), compilationUnit);
			UnusedFieldVisitor classVisitor = new UnusedFieldVisitor(settings);
			compilationUnit.accept(classVisitor);
			List<UnusedFieldWrapper> localUnused = classVisitor.getUnusedFields();
			// Private unused fields are final results already, and only their own unit is marked
			// affected.
			if (!localUnused.isEmpty()) {
				result.addAll(localUnused);
				affectedUnits.add(unit);
			}
			
			// Non-private candidates passed the local scan but still need a search beyond this
			// unit.
			List<UnusedFieldWrapper> moreUnused = collectUnusedFields(compilationUnit, classVisitor.getNonPrivateCandidates(), settings, compilationUnits);
			
			
			if (!moreUnused.isEmpty()) {
				affectedUnits.add(unit);
			}
			
			// Each unit holding references to an unused non-private field is also recorded as
			// affected.
			for (UnusedFieldWrapper unusedField : moreUnused) {
				for (FieldReference reference : unusedField.getReferences()) {
					affectedUnits.add((ICompilationUnit) reference.getCompilationUnit()
						.getJavaElement());
				}
			}

			result.addAll(moreUnused);
			// Cancellation is checked after each unit and discards every result gathered so far.
			// affectedUnits keeps what was added before.
			if (progressMonitor.isCanceled()) {
				logger.debug("Cancelled while searching for unused fields."); //$NON-NLS-1$
				return Collections.emptyList();
			}
			// One work step per unit, so a monitor sized to units.size() tracks the loop.
			progressMonitor.worked(1);
		}
		return result;
	}

	/**
	 * A candidate is kept only when the search found no active or invalid reference and the engine
	 * gave a result; otherwise it is dropped. A kept field carries its own unit's reference
	 * statements together with the references found elsewhere.
	 */
	private List<UnusedFieldWrapper> collectUnusedFields(CompilationUnit compilationUnit, List<UnusedFieldCandidate> nonPrivateCandidates,
			Map<String, Boolean> settings, Map<IPath, CompilationUnit> compilationUnits) {
		List<UnusedFieldWrapper> unusedFields = new ArrayList<>();
		IJavaProject javaProject = compilationUnit.getJavaElement()
			.getJavaProject();
		for (UnusedFieldCandidate fieldCandidate : nonPrivateCandidates) {
			VariableDeclarationFragment fragment = fieldCandidate.getFragment();
			
			UnusedFieldReferenceSearchResult referenceSearchResult = findReferences(fragment, javaProject, settings, compilationUnits);
			
			if (!referenceSearchResult.getActiveReferenceFound() && !referenceSearchResult.getInvalidSearchEngineResult()) {
				List<FieldReference> references = referenceSearchResult.getUnusedReferences();
				List<ExpressionStatement> referenceStatements = fieldCandidate.getReferenceStatements();
				UnusedFieldWrapper unusedField = new UnusedFieldWrapper(compilationUnit, fieldCandidate.getAccessModifier(), fragment,
						referenceStatements, references);
				unusedFields.add(unusedField);
			}

		}
		return unusedFields;
	}

	/**
	 * The result is (false, true, empty) when performSearch returns an empty Optional. The search
	 * stops at the first referencing unit with an active or invalid reference and gives (true,
	 * false, empty). If neither happens, there is one FieldReference per referencing unit.
	 * Example: a field read nowhere but assigned in units A and B gives (false, false, [A, B]),
	 * provided the collectors flag no such reference.
	 */
	private UnusedFieldReferenceSearchResult findReferences(VariableDeclarationFragment fragment, IJavaProject javaProject,
			Map<String, Boolean> settings, Map<IPath, CompilationUnit> compilationUnits) {
		IJavaElement[] searchScope = getSearchScope(projectScope, javaProject);
		ReferenceSearch referenceSearch = new ReferenceSearch(searchScope);
		
		SearchPattern searchPattern = createSearchPattern(fragment);
		String identifier = fragment.getName()
			.getIdentifier();
		Optional<?> results = referenceSearch.performSearch(searchPattern, identifier);
		if (!results.isPresent()) {
			return new UnusedFieldReferenceSearchResult(false, true, Collections.emptyList());
		}
		Set<ICompilationUnit> foundUnits = referenceSearch.getReferencingUnits();
		// Each collector gets the field's declaring type as well as the fragment.
		AbstractTypeDeclaration parentTypeDeclaration = eu.zaldevex.rules.api.NodeUtils.getSpecificAncestor(fragment,
				AbstractTypeDeclaration.class);
		List<FieldReference> result = new ArrayList<>();

		for (ICompilationUnit referencingCu : foundUnits) {
			// computeIfAbsent parses a referencing unit once and stores it, so later candidates
			// reuse the same AST.
			CompilationUnit referencingCompilationUnit = compilationUnits.computeIfAbsent(referencingCu.getPath(),
					k -> eu.zaldevex.rules.api.CompilationUnitFactory.parse(referencingCu));
			ReferenceCollector referenceCollector = new ReferenceCollector(fragment, parentTypeDeclaration, settings);
			referencingCompilationUnit.accept(referenceCollector);
			if (referenceCollector.hasActiveReference() || referenceCollector.hasInvalidReference()) {
				return new UnusedFieldReferenceSearchResult(true, false, Collections.emptyList());
			}
			List<ExpressionStatement> referenceStatements = referenceCollector.getReferenceStatements();
			FieldReference fieldReference = new FieldReference(referencingCompilationUnit,
					referencingCu, referenceStatements);
			result.add(fieldReference);
			
		}
		return new UnusedFieldReferenceSearchResult(false, false, result);
	}

	private SearchPattern createSearchPattern(VariableDeclarationFragment fragment) {
		// The pattern is built from the Java element behind the fragment's resolved binding and
		// asks only for references.
		IVariableBinding variableBinding = fragment.resolveBinding();
		return SearchPattern.createPattern(variableBinding.getJavaElement(), IJavaSearchConstants.REFERENCES);
	}

	/**
	 * Only the value "Project", in any letter case, limits the search to the declaring unit's
	 * project. Any other value, null included, uses ScopeDefaults.getDefaultScope().
	 */
	private IJavaElement[] getSearchScope(String projectScope, IJavaProject javaProject) {
		if ("Project".equalsIgnoreCase(projectScope)) {
			return new IJavaElement[] { javaProject };
		} else {
			return ScopeDefaults.getDefaultScope();
		}
	}

	/**
	 * Returns the live set, not a copy, so callers see units added by later searches.
	 */
	public Set<ICompilationUnit> getAffectedUnits() {
		return affectedUnits;
	}
}
