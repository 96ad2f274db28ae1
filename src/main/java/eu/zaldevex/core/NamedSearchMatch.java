/*
 * Copies a JDT search match (element, accuracy, offset, length, participant and resource) and adds
 * a name and a compilation unit that callers read back later.
 */
package eu.zaldevex.core;

import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.search.SearchMatch;

public class NamedSearchMatch extends SearchMatch {
	
	private String name;
	
	private ICompilationUnit unit;
	
	/**
	 * The match's element is cast to IJavaElement, so a match with another kind of element throws
	 * ClassCastException.
	 */
	public NamedSearchMatch(SearchMatch match, String name, ICompilationUnit unit) {
		super((IJavaElement) match.getElement(), match.getAccuracy(), match.getOffset(), match.getLength(), match.getParticipant(), match.getResource());
		((IJavaElement) getElement()).getElementName();
		this.name = name;
		this.unit = unit;
	}
	
	public String getName() {
		return this.name;
	}
	
	public ICompilationUnit getUnit() {
		return this.unit;
	}

}
