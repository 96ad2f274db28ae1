/*
 * Walks the operands of a string concatenation and gives each non-literal operand that a subclass
 * accepts as a match a running parameter number. Subclasses implement createMatch and can use
 * findQuotedBefore and findQuotedAfter to find string literals that wrap an operand in single
 * quotes.
 */
package eu.zaldevex.core;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.StringLiteral;

public abstract class QuotedLiteralScanner {
	
	protected static final String QUOTE = "'"; //$NON-NLS-1$
	
	protected List<Expression> operands;
	
	/**
	 * First parameter number handed out; the single-argument constructor makes it 1.
	 */
	private int startIndex;
	
	QuotedLiteralScanner(List<Expression> operands, int startIndex) {
		this.operands = operands;
		this.startIndex = startIndex;
	}

	QuotedLiteralScanner(List<Expression> operands) {
		this(operands, 1);
	}

	protected boolean startsWithQuote(StringLiteral literal) {
		return literal.getLiteralValue().startsWith(QUOTE);
	}
	
	protected boolean endsWithQuote(StringLiteral literal) {
		return literal.getLiteralValue().endsWith(QUOTE);
	}
	
	/**
	 * Only the operand directly after index counts: in ["name = '", x, "'"], findQuotedAfter(1)
	 * returns the trailing "'" literal, while an index at the end of the list or a non-literal
	 * neighbour gives null.
	 */
	protected StringLiteral findQuotedAfter(int index) {
		int nextIndex = index + 1;
		if(this.operands.size() <= nextIndex) {
			return null;
		}
		Expression next = this.operands.get(nextIndex);
		if(next.getNodeType() != ASTNode.STRING_LITERAL) {
			return null;
		}
		StringLiteral literal = (StringLiteral) next;
		if(startsWithQuote(literal)) {
			return literal;
		}
		return null;
	}

	/**
	 * Mirror of findQuotedAfter: the operand directly before index must be a string literal ending
	 * in a quote, and index 0 gives null.
	 */
	protected StringLiteral findQuotedBefore(int index) {
		int previousIndex = index - 1;
		if(previousIndex < 0) {
			return null;
		}
		Expression previous = this.operands.get(previousIndex);
		if(previous.getNodeType() != ASTNode.STRING_LITERAL) {
			return null;
		}
		StringLiteral literal = (StringLiteral) previous;
		if(endsWithQuote(literal)) {
			return literal;
		}
		return null;
	}
	
	protected abstract ExecuteMatch createMatch(int operandIndex, int parameterIndex);
		
	/**
	 * The parameter number grows only when createMatch returns a match, so for operands ["a", x,
	 * "b", y, z] with y rejected, x gets 1 and z gets 2; indexOf finds each node by identity,
	 * because ASTNode equality is identity.
	 */
	public List<ExecuteMatch> collectMatches() {
		List<Expression> candidates = this.operands.stream()
			.filter(operand -> operand.getNodeType() != ASTNode.STRING_LITERAL)
			.collect(Collectors.toList());
		List<ExecuteMatch> matches = new ArrayList<>();
		int index = this.startIndex;
		for(Expression candidate : candidates) {
			int operandIndex = this.operands.indexOf(candidate);
			ExecuteMatch match = createMatch(operandIndex, index);
			if(match != null) {
				matches.add(match);
				index++;
			}
		}
		return matches;
	}
	
}
