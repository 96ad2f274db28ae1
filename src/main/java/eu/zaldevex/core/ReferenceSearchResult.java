/*
 * Holds the outcome of a reference search for one method: whether a main-source reference was
 * found, whether the search could not be completed, and which test units refer to the method
 * together with their referencing methods. isReferencedBy lets a caller check whether those test
 * methods overlap results already collected.
 */
package eu.zaldevex.core;

import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.eclipse.jdt.core.dom.MethodDeclaration;

/**
 * data object containing information about if a method is referenced
 *
 */
public class ReferenceSearchResult {

	private boolean mainSourceReferenced;
	private boolean invalid;
	private List<ReferencingUnit> testDeclarations;

	public ReferenceSearchResult(boolean mainSourceReferencedFlag, boolean invalidSearchResultFlag,
			List<ReferencingUnit> testDeclarationsCollection) {
		this.mainSourceReferenced = mainSourceReferencedFlag;
		this.invalid = invalidSearchResultFlag;
		this.testDeclarations = testDeclarationsCollection;
	}

	public boolean isMainSourceReferenced() {
		return mainSourceReferenced;
	}

	public boolean isInvalid() {
		return invalid;
	}

	public List<ReferencingUnit> getTestDeclarations() {
		return testDeclarations;
	}
	
	/**
	 * Returns true as soon as any method in any of this result's units also appears among the
	 * referencing methods of any unit in the given wrappers. It returns false when there are no
	 * test declarations or the list is empty. Set.contains relies on MethodDeclaration equality,
	 * which for AST nodes is identity.
	 */
	public boolean isReferencedBy(List<UnusedMethodWrapper> existingSearchResults) {
		for (ReferencingUnit result : testDeclarations) {
			Set<MethodDeclaration> methods = result.getMethods();
			for (UnusedMethodWrapper existingResult : existingSearchResults) {
				for (ReferencingUnit existingTestDeclaration : existingResult.getTestReferences()) {
					if(existingTestDeclaration.getMethods().stream().anyMatch(methods::contains)) {
						return true;
					}
				}			
			}
		}
		return false;
	}

	@Override
	public int hashCode() {
		return Objects.hash(invalid, mainSourceReferenced, testDeclarations);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof ReferenceSearchResult))
			return false;
		ReferenceSearchResult other = (ReferenceSearchResult) obj;
		if (invalid != other.invalid)
			return false;
		if (mainSourceReferenced != other.mainSourceReferenced)
			return false;
		if (!Objects.equals(testDeclarations, other.testDeclarations))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return String.format(
				"UnusedMethodReferenceSearchResult [mainSourceReferenceFound=" + "%s, invalidSearchResult=%s,"
						+ " relatedTestDeclarations=%s]",
				mainSourceReferenced, invalid, testDeclarations);
	}

}
