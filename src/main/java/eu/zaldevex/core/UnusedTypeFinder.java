/*
 * Finds type declarations across a list of compilation units that can be reported as unused,
 * together with the units they affect. Each unit is parsed and walked by TypeCollector. Its
 * private findings are accepted as they are, its local findings unless the enclosing method is
 * among the given unused methods, and its remaining candidates are looked up with a Java search. A
 * candidate becomes a finding when nothing references it or, with remove-test-code on, only units
 * containing test methods do; candidates whose references overlap earlier findings by referenced
 * name or super type are left out.
 */
package eu.zaldevex.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.dom.AbstractTypeDeclaration;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.search.IJavaSearchConstants;
import org.eclipse.jdt.core.search.SearchPattern;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import eu.zaldevex.rules.api.CompilationUnitFactory;
import eu.zaldevex.rules.api.NodeUtils;

/**
 * Collects all type declarations which are unused.
 */
public class UnusedTypeFinder {

	private static final Logger logger = LoggerFactory.getLogger(UnusedTypeFinder.class);
	
	/**
	 * Compared case-insensitively to Project to limit searches to the candidate's own project;
	 * every other value uses ScopeDefaults.getDefaultScope().
	 */
	private String searchScope;
	/**
	 * Grows across calls to findUnusedTypes and is not cleared here; it holds units with findings
	 * plus the units referencing reported types.
	 */
	private Set<ICompilationUnit> unitsWithUnused = new HashSet<>();

	public UnusedTypeFinder(String searchScope) {
		this.searchScope = searchScope;
	}

	/**
	 * Using {@link TypeCollector} we collect type declarations that are:
	 * <ul>
	 * <li>private</li>
	 * <li>local types</li>
	 * <li>public</li>
	 * </ul>
	 * <p>
	 * First the private and local unused types are included.
	 * <p>
	 * Then we look for unused public types and if there's no other finding
	 * overlapping them, we include them.
	 * 
	 * @param units
	 *            Compilation units in which to look for unused types
	 * @param options
	 *            the options which can enable/disable certain code path
	 * @param subMonitor
	 *            the main progress monitor
	 * @param unusedMethods
	 *            the previously found unused methods
	 * @return a list of {@link TypeFinding} collected
	 */
	public List<TypeFinding> findUnusedTypes(List<ICompilationUnit> units, Map<String, Boolean> options,
			SubMonitor subMonitor, List<UnusedMethodWrapper> unusedMethods) {
		// Shared with checkReferences, which parses referencing units on demand; each unit in the
		// list is parsed here again and replaces any cached tree for its path.
		Map<IPath, CompilationUnit> pathToResolvedUnit = new HashMap<>();
		List<TypeFinding> allUnusedFindings = new ArrayList<>();
		for (ICompilationUnit unit : units) {
			CompilationUnit cu = CompilationUnitFactory.parse(unit);
			pathToResolvedUnit.put(unit.getPath(), cu);
			TypeCollector typeCollector = new TypeCollector(options);
			cu.accept(typeCollector);
			
			List<TypeFinding> privateTypes = typeCollector.getPrivateTypes();
			List<TypeFinding> localTypes = typeCollector.getLocalTypes();
			if (!privateTypes.isEmpty()) {
				allUnusedFindings.addAll(privateTypes);
				unitsWithUnused.add(unit);
			}
			if (!localTypes.isEmpty()) {
				localTypes = filterOutTypesInUnusedMethods(localTypes, unusedMethods);
				allUnusedFindings.addAll(localTypes);
				if (!localTypes.isEmpty()) {
					unitsWithUnused.add(unit);
				}
			}

			List<TypeFinding> unusedTypes = collectUnusedTypes(cu, typeCollector.getPublicTypes(), pathToResolvedUnit, options);
			// Overlap is checked against findings from this and earlier units, and every
			// overlapping candidate is removed.
			List<TypeFinding> overlapping = filterOverlapping(allUnusedFindings, unusedTypes);
			unusedTypes.removeAll(overlapping);
			if (!unusedTypes.isEmpty()) {
				unitsWithUnused.add(unit);
			}
			// References are only present when remove-test-code accepted test-only usage, so those
			// referencing test units are recorded as well.
			for (TypeFinding typeFinding : unusedTypes) {
				List<ReferenceInfo> references = typeFinding.getReferences();
				for (ReferenceInfo reference : references) {
					unitsWithUnused.add(reference.getUnit());
				}
			}
			allUnusedFindings.addAll(unusedTypes);
			// Cancellation is checked after each unit and discards every finding gathered so far
			// by returning an empty list.
			if (subMonitor.isCanceled()) {
				logger.debug("Cancelled while searching for unused types."); //$NON-NLS-1$
				return Collections.emptyList();
			}
			subMonitor.worked(1);

		}
		return allUnusedFindings;
	}


	/**
	 * Filters out the local types which are declared in methods that are
	 * already found to be unused.
	 * 
	 * @param localTypes
	 *            the local type findings
	 * @param unusedMethods
	 *            from {@link UnusedMethodFinder}
	 * @return list of local type findings which are not declared in any of the
	 *         unused methods
	 */
	private List<TypeFinding> filterOutTypesInUnusedMethods(List<TypeFinding> localTypes, List<UnusedMethodWrapper> unusedMethods) {
		List<TypeFinding> filtered = new ArrayList<>();
		for (TypeFinding declaration : localTypes) {
			// Local types with no enclosing MethodDeclaration, e.g. ones in an initializer block,
			// are kept.
			MethodDeclaration enclosingMethod = NodeUtils.getSpecificAncestor(declaration.getNode(), MethodDeclaration.class);
			if (enclosingMethod == null) {
				filtered.add(declaration);
			} else {
				IMethodBinding resolveBinding = enclosingMethod.resolveBinding();
				// Bindings are compared with isEqualTo, and each unused method is resolved again
				// for every local type.
				boolean noneMatch = unusedMethods.stream()
						.map(UnusedMethodWrapper::getMethodDeclaration)
						.map(MethodDeclaration::resolveBinding)
						.noneMatch(methodBinding -> methodBinding.isEqualTo(resolveBinding));
				if (noneMatch) {
					filtered.add(declaration);
				}
			}
		}
		return filtered;
	}

	private List<TypeFinding> collectUnusedTypes(CompilationUnit cu, List<TypeCandidate> publicTypes, Map<IPath, CompilationUnit> pathToResolvedUnit,
			Map<String, Boolean> options) {
		List<TypeFinding> typeFindingList = new ArrayList<>();
		IJavaProject javaProject = cu.getJavaElement().getJavaProject();
		for (TypeCandidate typeCandidate : publicTypes) {
			AbstractTypeDeclaration typeDecl = typeCandidate.getDeclaration();
			SearchOutcome searchResult = checkReferences(typeDecl, javaProject, pathToResolvedUnit, options);
			// Candidates whose binding or search could not be resolved count as unknown and are
			// never reported; within one unit a candidate overlapping an earlier one is also
			// dropped.
			if (!searchResult.isUsed() && !searchResult.isUnknown()) {
				List<ReferenceInfo> references = searchResult.getReferences();
				TypeFinding findings = new TypeFinding(cu, typeCandidate.getAccessModifier(), typeDecl, typeCandidate.isPrimary(), references);
				if (!overlapsWith(typeFindingList, references)) {
					typeFindingList.add(findings);
				}
			}
		}
		return typeFindingList;
	}

	/**
	 * Runs two tests per reference: any name it shares with a reference of an existing finding,
	 * then any enclosing type of its super types that appears among the existing findings' super
	 * types. An empty reference list never overlaps, so a type nobody references is never filtered
	 * out here.
	 */
	private boolean overlapsWith(List<TypeFinding> typeFindingList, List<ReferenceInfo> allRefs) {
		for (ReferenceInfo references : allRefs) {
			Set<String> referencedNames = references.getReferencedNames();
			boolean intersectingSimpleNames = typeFindingList.stream()
					.flatMap(finding -> finding.getReferences().stream())
					.flatMap(ref -> ref.getReferencedNames().stream())
					.anyMatch(referencedNames::contains);
			if (intersectingSimpleNames) {
				return true;
			}
			List<AbstractTypeDeclaration> superTypes = references.getSuperTypeNames()
					.stream()
					.flatMap(typ -> getEnclosingTypes(typ).stream())
					.collect(Collectors.toList());
			boolean intersectingSuperNames = typeFindingList.stream()
					.flatMap(finding -> finding.getReferences().stream())
					.flatMap(ref -> ref.getSuperTypeNames().stream())
					.anyMatch(superTypes::contains);
			if (intersectingSuperNames) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns the candidates that overlap, for the caller to remove; the candidate list passed in
	 * is not changed.
	 */
	public List<TypeFinding> filterOverlapping(List<TypeFinding> typeFindingList, List<TypeFinding> candidates) {
		List<TypeFinding> results = new ArrayList<>();
		for (TypeFinding typeFinding : candidates) {
			List<ReferenceInfo> allRefs = typeFinding.getReferences();
			if (overlapsWith(typeFindingList, allRefs)) {
				results.add(typeFinding);
			}
		}
		return results;
	}

	/**
	 * Collects every enclosing type declaration by repeated getSpecificAncestor calls until none is left.
	 */
	private List<AbstractTypeDeclaration> getEnclosingTypes(AbstractTypeDeclaration typ) {
		List<AbstractTypeDeclaration> enclosing = new ArrayList<>();
		AbstractTypeDeclaration finding = typ;
		while (true) {
			finding = NodeUtils.getSpecificAncestor(finding, AbstractTypeDeclaration.class);
			if (finding == null) {
				break;
			} else {
				enclosing.add(finding);
			}
		}
		return enclosing;
	}

	/**
	 * An unresolved binding or a search that returns no list means unknown, no matches means
	 * unused, and any match means used unless remove-test-code is on. With it on, each referencing
	 * unit is parsed or taken from the cache and scanned for test methods; the first one without
	 * any gives used, otherwise the type is unused with one ReferenceInfo per test unit, e.g. a
	 * type referenced only from one test class yields one reference.
	 */
	private SearchOutcome checkReferences(AbstractTypeDeclaration typeDecl, IJavaProject javaProject, Map<IPath, CompilationUnit> pathToResolvedUnit,
			Map<String, Boolean> options) {
		IJavaElement[] scopeJavaElements = getSearchElements(searchScope, javaProject);
		ReferenceSearch referenceSearch = new ReferenceSearch(scopeJavaElements);
		String typeName = typeDecl.getName()
			.getIdentifier();
		ITypeBinding resolveBinding = typeDecl.resolveBinding();
		if (resolveBinding == null) {
			return new SearchOutcome(false, true);
		}
		List<NamedSearchMatch> search = referenceSearch
			.performSearch(SearchPattern.createPattern(resolveBinding.getJavaElement(), IJavaSearchConstants.REFERENCES), typeName)
			.orElse(null);
		if (search == null) {
			return new SearchOutcome(false, true);
		}
		if (search.isEmpty()) {
			return new SearchOutcome(false, false);
		}
		boolean removeTests = options.getOrDefault("remove-test-code", false); //$NON-NLS-1$
		if (!removeTests) {
			return new SearchOutcome(true, false);
		}
		Set<ICompilationUnit> matchedUnits = referenceSearch.getReferencingUnits();
		List<ReferenceInfo> references = new ArrayList<>();
		for (ICompilationUnit unit : matchedUnits) {
			CompilationUnit cu = pathToResolvedUnit.computeIfAbsent(unit.getPath(), path -> CompilationUnitFactory.parse(unit));
			TestClassMethodVisitor testVisitor = new TestClassMethodVisitor();
			cu.accept(testVisitor);
			if (!testVisitor.isFoundTestMethod()) {
				return new SearchOutcome(true, false);
			}
			ReferenceInfo referenceInfo = createReferenceInfo(resolveBinding, cu, unit);
			references.add(referenceInfo);
		}
		return new SearchOutcome(false, false, references);

	}

	/**
	 * Erasure strips type arguments, so a generic Box<T> is looked up by its plain qualified name;
	 * an ambiguous result keeps only qualified references and sets the ambiguous flag, leaving
	 * simple names and type references empty.
	 */
	private ReferenceInfo createReferenceInfo(ITypeBinding resolveBinding, CompilationUnit cu, ICompilationUnit unit) {
		String qualifiedTypeName = resolveBinding.getErasure().getQualifiedName();
		QualifiedReferenceCollector qualifiedReferenceCollector = new QualifiedReferenceCollector(qualifiedTypeName);
		cu.accept(qualifiedReferenceCollector);
		if (qualifiedReferenceCollector.isAmbiguous()) {
			return new ReferenceInfo(cu, unit, true, qualifiedReferenceCollector.getQualifiedReferences(),
					Collections.emptySet(), Collections.emptySet());
		} else {
			Set<String> simpleNamereferences = qualifiedReferenceCollector.getSimpleReferences();
			Set<String> qualifiedReferences = qualifiedReferenceCollector.getQualifiedReferences();
			Set<AbstractTypeDeclaration> typeReferences = qualifiedReferenceCollector.getTypeReferences();
			return new ReferenceInfo(cu, unit, false, qualifiedReferences, simpleNamereferences,
					typeReferences);
		}
	}

	private IJavaElement[] getSearchElements(String searchScope, IJavaProject javaProject) {
		if ("Project".equalsIgnoreCase(searchScope)) { //$NON-NLS-1$
			return new IJavaElement[] { javaProject };
		} else {
			return ScopeDefaults.getDefaultScope();
		}
	}

	/**
	 * Returns the live set, including units from earlier calls.
	 */
	public Set<ICompilationUnit> getUnitsWithUnused() {
		return unitsWithUnused;
	}
}
