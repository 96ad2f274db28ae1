package eu.zaldevex.rules.api;

import org.eclipse.jdt.core.IJavaElement;

/**
 * Fluent builder of a {@link RuleResult2}.
 */
public class ReportBuilder {

	private String resolverName;
	private String name;
	private String message;
	private IJavaElement javaElement;
	private int highlightLength;
	private int offset;
	private String codePreview;
	private int length;
	private int weight;
	private int lineNumber;

	/** Sets the name of the resolver that reports. */
	public ReportBuilder withResolverName(String resolverName) {
		this.resolverName = resolverName;
		return this;
	}

	/** Sets the rule's name. */
	public ReportBuilder withName(String name) {
		this.name = name;
		return this;
	}

	/** Sets the message shown for the finding. */
	public ReportBuilder withMessage(String message) {
		this.message = message;
		return this;
	}

	/** Sets the element of the unit the finding is in. */
	public ReportBuilder withJavaElement(IJavaElement javaElement) {
		this.javaElement = javaElement;
		return this;
	}

	/** Sets the length to highlight in the preview (0 for none). */
	public ReportBuilder withHighlightLength(int highlightLength) {
		this.highlightLength = highlightLength;
		return this;
	}

	/** Sets the start offset of the reported node. */
	public ReportBuilder withOffset(int offset) {
		this.offset = offset;
		return this;
	}

	/** Sets the replacement code, or the description when there is none. */
	public ReportBuilder withCodePreview(String codePreview) {
		this.codePreview = codePreview;
		return this;
	}

	/** Sets the length of the reported node. */
	public ReportBuilder withLength(int length) {
		this.length = length;
		return this;
	}

	/** Sets the rule's weight (remediation minutes). */
	public ReportBuilder withWeight(int weight) {
		this.weight = weight;
		return this;
	}

	/** Sets the line of the reported node. */
	public ReportBuilder withLineNumber(int lineNumber) {
		this.lineNumber = lineNumber;
		return this;
	}

	/**
	 * @return a marker event holding the values set so far
	 */
	public RuleResult2 build() {
		return new RuleResult2(resolverName, name, message, javaElement, highlightLength, offset, codePreview,
				length, weight, lineNumber);
	}
}
