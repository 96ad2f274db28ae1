/*
 * Finds unused methods across a list of working copies in two passes. The first pass parses each
 * unit and takes its private unused methods from UnusedMethodFinder. It then checks each
 * non-private candidate with a Java search whose hits are walked with MethodReferencesVisitor; a
 * candidate survives only if every hit is in test methods. The second pass runs a UsageCollector
 * over every parsed unit to drop wrappers that related types or enum constant bodies redeclare.
 * Units holding unused methods or referencing tests are collected for rewriting.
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
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.search.IJavaSearchConstants;
import org.eclipse.jdt.core.search.SearchPattern;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import eu.zaldevex.rules.api.CompilationUnitFactory;

public class UnusedMethodSearcher {

	private static final Logger logger = LoggerFactory.getLogger(UnusedMethodSearcher.class);

	private String scope;
	/**
	 * Filled by findUnusedMethods and never reset, so a second call on the same instance adds to
	 * the earlier units.
	 */
	private Set<ICompilationUnit> unitsWithUnusedMethods = new HashSet<>();

	public UnusedMethodSearcher(String scope) {
		this.scope = scope;
	}

	public List<UnusedMethodWrapper> findUnusedMethods(List<ICompilationUnit> workingCopies,
			Map<String, Boolean> options, SubMonitor subMonitor) {
		List<UnusedMethodWrapper> unusedMethods = new ArrayList<>();
		// Keyed by path and shared with searchReferences, which adds parsed search hits, so the
		// second pass also walks units outside the working copies.
		Map<IPath, CompilationUnit> workCopiesToParsedCopy = new HashMap<>();

		for (ICompilationUnit workingCopy : workingCopies) {
			CompilationUnit parsedWorkingCopy = CompilationUnitFactory.parse(workingCopy);
			workCopiesToParsedCopy.put(workingCopy.getPath(), parsedWorkingCopy);
			UnusedMethodFinder methodFinder = new UnusedMethodFinder(options);
			parsedWorkingCopy.accept(methodFinder);
			List<UnusedMethodWrapper> unusedResults = methodFinder.getUnusedMethods();
			if (!unusedResults.isEmpty()) {
				unusedMethods.addAll(unusedResults);
				unitsWithUnusedMethods.add(workingCopy);
			}
			List<UnusedMethodWrapper> candidates = collectCandidates(parsedWorkingCopy, methodFinder.getCandidates(),
					options, workCopiesToParsedCopy);
			if (!candidates.isEmpty()) {
				unitsWithUnusedMethods.add(workingCopy);
			}
			for (UnusedMethodWrapper candidate : candidates) {
				List<ReferencingUnit> testReferences = candidate.getTestReferences();
				for (ReferencingUnit referencingUnit : testReferences) {
					// Test units that refer to a candidate are marked too, since their referencing
					// test methods are removed along with it.
					unitsWithUnusedMethods.add((ICompilationUnit) referencingUnit.getAst()
						.getJavaElement());
				}
			}
			unusedMethods.addAll(candidates);
			// Cancellation discards everything found so far and returns an empty list.
			if (subMonitor.isCanceled()) {
				logger.debug("Cancelled while searching for unused methods.");
				return Collections.emptyList();
			}
			subMonitor.worked(1);
		}

		// Runs only after every unit is processed, because a redeclaration in one unit can keep a
		// method from another unit alive. Each new UsageCollector gets the list already reduced by
		// earlier units.
		for (CompilationUnit compilationUnit : workCopiesToParsedCopy.values()) {
			UsageCollector usageCollector = new UsageCollector(unusedMethods);
			compilationUnit.accept(usageCollector);
			unusedMethods.removeAll(usageCollector.getOverrideReferences());
			unusedMethods.removeAll(usageCollector.getReferencedMethods());
		}

		return unusedMethods;
	}

	private List<UnusedMethodWrapper> collectCandidates(CompilationUnit compilationUnit,
			List<UnusedMethodCandidate> candidates, Map<String, Boolean> options,
			Map<IPath, CompilationUnit> workCopiesToParsedCopy) {
		List<UnusedMethodWrapper> result = new ArrayList<>();

		IJavaProject iJavaProject = compilationUnit.getJavaElement()
			.getJavaProject();

		for (UnusedMethodCandidate candidate : candidates) {
			MethodDeclaration methodDeclaration = candidate.getMethodDeclaration();
			ReferenceSearchResult search = searchReferences(methodDeclaration, iJavaProject, options,
					workCopiesToParsedCopy);
			if (search.isMainSourceReferenced()) {
				continue;
			}
			if (search.isInvalid()) {
				continue;
			}
			// A candidate whose referencing test methods overlap those of one already accepted
			// from this unit is skipped, so no test method is tied to two accepted wrappers here.
			if (search.isReferencedBy(result)) {
				continue;
			}
			List<ReferencingUnit> relatedTestDeclarations = search.getTestDeclarations();
			UnusedMethodWrapper unusedMethodWrapper = new UnusedMethodWrapper(compilationUnit, candidate.getAccessModifier(),
					methodDeclaration, relatedTestDeclarations);
			result.add(unusedMethodWrapper);
		}
		return result;
	}

	private ReferenceSearchResult searchReferences(MethodDeclaration methodDeclaration, IJavaProject iJavaProject,
			Map<String, Boolean> options, Map<IPath, CompilationUnit> compilationUnits) {
		IJavaElement[] searchScope = getSearchElements(scope, iJavaProject);
		ReferenceSearch search = new ReferenceSearch(searchScope);
		String methodName = methodDeclaration.getName()
			.getIdentifier();

		IMethodBinding methodBinding = methodDeclaration.resolveBinding();
		// A method without a binding cannot be searched for, so the result is marked invalid and
		// the candidate is kept.
		if (methodBinding == null) {
			return new ReferenceSearchResult(false, true, Collections.emptyList());
		}
		IJavaElement javaElement = methodBinding.getJavaElement();
		SearchPattern pattern = SearchPattern.createPattern(javaElement, IJavaSearchConstants.REFERENCES);
		Optional<?> searchOutcome = search.performSearch(pattern, methodName);
		// An empty outcome from ReferenceSearch also marks the result invalid.
		if (!searchOutcome.isPresent()) {
			return new ReferenceSearchResult(false, true, Collections.emptyList());
		}

		Set<ICompilationUnit> searchResults = search.getReferencingUnits();
		List<ReferencingUnit> testDeclarations = new ArrayList<>();
		for (ICompilationUnit result : searchResults) {
			IPath resultPath = result.getPath();
			// Hits outside the known units are parsed here and cached in the shared map.
			CompilationUnit parsedWorkingCopy = compilationUnits.computeIfAbsent(resultPath,
					k -> CompilationUnitFactory.parse(result));
			MethodReferencesVisitor methodSearch = new MethodReferencesVisitor(methodDeclaration, options);
			parsedWorkingCopy.accept(methodSearch);
			// Any non-test or unresolved reference in a hit ends the search and keeps the method,
			// reported as main-source referenced.
			if (methodSearch.hasMainSourceReference() || methodSearch.hasUnresolvedReference()) {
				return new ReferenceSearchResult(true, false, Collections.emptyList());
			}
			Set<MethodDeclaration> referencingTestMethods = methodSearch.getReferencingTestMethods();
			ReferencingUnit referencingUnit = new ReferencingUnit(parsedWorkingCopy, result, referencingTestMethods);
			testDeclarations.add(referencingUnit);
		}

		return new ReferenceSearchResult(false, false, testDeclarations);
	}

	private IJavaElement[] getSearchElements(String searchScope, IJavaProject iJavaProject) {
		// Only the scope string Project, in any letter case, limits the search to the method's own
		// project; every other value uses ScopeDefaults.
		boolean isProjectSearch = "Project".equalsIgnoreCase(searchScope); //$NON-NLS-1$
		IJavaElement[] scope;
		if (isProjectSearch) {
			scope = new IJavaElement[] { iJavaProject };
		} else {
			scope = ScopeDefaults.getDefaultScope();
		}
		return scope;
	}

	public Set<ICompilationUnit> getUnitsWithUnusedMethods() {
		return unitsWithUnusedMethods;
	}

}
