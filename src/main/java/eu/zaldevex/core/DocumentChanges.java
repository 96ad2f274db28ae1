package eu.zaldevex.core;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jface.text.Document;
import org.eclipse.ltk.core.refactoring.DocumentChange;

public class DocumentChanges {

	private DocumentChanges() {

	}

	/**
	 * Builds a descriptive title for a compilation unit, containing its name
	 * and path
	 * 
	 * @param cu an ICompilationUnit
	 * @return a String containing both the name of the unit and its path.
	 */
	public static String describeUnit(ICompilationUnit cu) {
		// The leading slash is dropped from the parent path, so a parent path of "/proj/src/a"
		// gives "Foo.java - proj/src/a".
		String pkg = StringUtils.removeStart(cu.getParent()
			.getPath()
			.toString(), "/"); //$NON-NLS-1$
		String className = cu.getElementName();
		return String.format("%s - %s", className, pkg); //$NON-NLS-1$
	}

	/**
	 * 
	 * Creates a {@link DocumentChange} for an input {@link ICompilationUnit},
	 * using the source of its primary working copy.
	 * 
	 * @param unit the input compilation unit
	 * @return the document change
	 */
	public static DocumentChange createDocumentChange(ICompilationUnit unit) throws JavaModelException {
		// The text comes from the primary unit, not from the given copy, so edit offsets must be
		// measured against the primary source.
		String documentSource = unit.getPrimary()
			.getSource();
		Document document = new Document(documentSource);
		String fileName = DocumentChanges.describeUnit(unit);
		return new DocumentChange(fileName, document);
	}

}
