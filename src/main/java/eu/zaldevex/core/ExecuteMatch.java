package eu.zaldevex.core;

import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.StringLiteral;

/**
 * A non-literal operand of a query that becomes a parameter: the operand, the literals around it
 * that are rewritten, the setter that passes its value and the parameter index.
 */
public class ExecuteMatch {

	private final Expression matchedExpression;
	private final StringLiteral primaryLiteral;
	private final StringLiteral secondaryLiteral;
	private final String executeMethodName;
	private final int parameterIndex;

	/**
	 * Creates a match; the secondary literal and the method name may be null.
	 */
	public ExecuteMatch(Expression matchedExpression, StringLiteral primaryLiteral, StringLiteral secondaryLiteral,
			String executeMethodName, int parameterIndex) {
		this.matchedExpression = matchedExpression;
		this.primaryLiteral = primaryLiteral;
		this.secondaryLiteral = secondaryLiteral;
		this.executeMethodName = executeMethodName;
		this.parameterIndex = parameterIndex;
	}

	/**
	 * @return the operand that becomes a parameter
	 */
	public Expression getMatchedExpression() {
		return matchedExpression;
	}

	/**
	 * @return the literal before the operand
	 */
	public StringLiteral getPrimaryLiteral() {
		return primaryLiteral;
	}

	/**
	 * @return the literal after the operand, or null
	 */
	public StringLiteral getSecondaryLiteral() {
		return secondaryLiteral;
	}

	/**
	 * @return the name of the setter that passes the value, e.g. "setString"
	 */
	public String getExecuteMethodName() {
		return executeMethodName;
	}

	/**
	 * @return the index of the parameter
	 */
	public int getParameterIndex() {
		return parameterIndex;
	}
}
