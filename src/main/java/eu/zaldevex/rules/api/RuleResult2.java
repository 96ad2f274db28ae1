/*
 * Holds the ten values of one finding, fixed at construction and returned unchanged by the
 * getters. ReportBuilder.build passes its fields by position in this constructor's order, so
 * reordering parameters of the same type here (the leading strings or the ints) would swap values
 * with no compile error.
 */
package eu.zaldevex.rules.api;

import org.eclipse.jdt.core.IJavaElement;

/**
 * Immutable marker event: one finding of one resolver. Built by
 * {@link ReportBuilder}; each getter returns the value of the builder method of
 * the same name.
 */
public class RuleResult2 {

	private final String resolverName;
	private final String name;
	private final String message;
	private final IJavaElement javaElement;
	private final int highlightLength;
	/**
	 * Offset and length are character positions in the unit's source. The tests expect offset to
	 * equal the index of the marked snippet, length to equal its character count, and lineNumber
	 * to be the line of that offset.
	 */
	private final int offset;
	private final String codePreview;
	private final int length;
	private final int weight;
	private final int lineNumber;

	/**
	 * Creates a marker event.
	 */
	public RuleResult2(String resolverName, String name, String message, IJavaElement javaElement,
			int highlightLength, int offset, String codePreview, int length, int weight, int lineNumber) {
		this.resolverName = resolverName;
		this.name = name;
		this.message = message;
		this.javaElement = javaElement;
		this.highlightLength = highlightLength;
		this.offset = offset;
		this.codePreview = codePreview;
		this.length = length;
		this.weight = weight;
		this.lineNumber = lineNumber;
	}

	public String getResolverName() {
		return resolverName;
	}

	public String getName() {
		return name;
	}

	public String getMessage() {
		return message;
	}

	public IJavaElement getJavaElement() {
		return javaElement;
	}

	public int getHighlightLength() {
		return highlightLength;
	}

	public int getOffset() {
		return offset;
	}

	public String getCodePreview() {
		return codePreview;
	}

	public int getLength() {
		return length;
	}

	public int getWeight() {
		return weight;
	}

	public int getLineNumber() {
		return lineNumber;
	}
}
