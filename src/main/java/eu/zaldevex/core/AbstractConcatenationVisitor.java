/*
 * Rewrites a log call whose message is built by string concatenation on an SLF4J or Log4j logger
 * into a placeholder message plus arguments. visit first checks the call, then flattens the
 * concatenation into its operands, builds the new message from them and edits the argument list
 * through the rewrite. A detached copy of the new call is built next to the rewrite and passed to
 * reportConcatenation.
 */
package eu.zaldevex.core;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.InfixExpression;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.StringLiteral;
import org.eclipse.jdt.core.dom.rewrite.ListRewrite;

import eu.zaldevex.rules.api.AbstractASTRuleVisitor;
import eu.zaldevex.rules.api.AnnotationMatcher;

/**
 * Turns a concatenated log message into {@code {}} placeholders plus
 * arguments, e.g. {@code log.info("User " + name + " in")} becomes
 * {@code log.info("User {} in", name)}.
 */
public class AbstractConcatenationVisitor extends AbstractASTRuleVisitor {

	private static final List<String> LEVELS = List.of("trace", "debug", "info", "warn", "error"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
	private static final List<String> LOGGERS = List.of("org.slf4j.Logger", "org.apache.logging.log4j.Logger"); //$NON-NLS-1$ //$NON-NLS-2$
	private static final String STRING = "java.lang.String"; //$NON-NLS-1$

	@Override
	public boolean visit(MethodInvocation invocation) {
		List<?> arguments = invocation.arguments();
		// The call qualifies only with a logger receiver, a String concatenation as the first
		// argument and, when there is a second argument, a Throwable as that argument.
		if (!LEVELS.contains(invocation.getName()
			.getIdentifier()) || invocation.getExpression() == null
				|| !AnnotationMatcher.matchesAnyType(invocation.getExpression()
					.resolveTypeBinding(), LOGGERS)
				|| arguments.isEmpty() || arguments.size() > 2
				|| !(arguments.get(0) instanceof InfixExpression infix)
				|| infix.getOperator() != InfixExpression.Operator.PLUS
				|| !AnnotationMatcher.isContentOfType(infix.resolveTypeBinding(), STRING)
				|| arguments.size() == 2 && !AnnotationMatcher.matchesAnyType(((Expression) arguments.get(1))
					.resolveTypeBinding(), List.of("java.lang.Throwable"))) { //$NON-NLS-1$
			// Returning true keeps visiting children, so nested calls are still examined.
			return true;
		}
		List<Expression> operands = new ArrayList<>();
		operands.add(infix.getLeftOperand());
		operands.add(infix.getRightOperand());
		for (Object extended : infix.extendedOperands()) {
			operands.add((Expression) extended);
		}
		PlaceholderLiteralDetector detector = new PlaceholderLiteralDetector();
		infix.accept(detector);
		// If neither of the first two operands is a String, a leading numeric addition such as 1 +
		// 2 + "x" would change meaning. A message with placeholders, or one that is all literals,
		// is left alone.
		if (!isString(operands.get(0)) && !isString(operands.get(1)) || !detector.hasNoPlaceholder()
				|| operands.stream()
					.allMatch(StringLiteral.class::isInstance)) {
			return true;
		}
		AST ast = invocation.getAST();
		StringBuilder message = new StringBuilder();
		List<Expression> values = new ArrayList<>();
		// Example: "User " + name + " in" gives the message "User {} in" and the values [name].
		for (Expression operand : operands) {
			if (operand instanceof StringLiteral literal) {
				message.append(literal.getLiteralValue());
			} else {
				message.append("{}"); //$NON-NLS-1$
				values.add(operand);
			}
		}
		StringLiteral newMessage = ast.newStringLiteral();
		newMessage.setLiteralValue(message.toString());
		MethodInvocation replacement = (MethodInvocation) ASTNode.copySubtree(ast, invocation);
		// newMessage goes into the rewrite below, and a JDT node can have only one parent, so the
		// detached copy gets its own copy.
		replacement.arguments()
			.set(0, ASTNode.copySubtree(ast, newMessage));
		ListRewrite argumentsRewrite = astRewrite.getListRewrite(invocation, MethodInvocation.ARGUMENTS_PROPERTY);
		argumentsRewrite.replace(infix, newMessage, null);
		for (int i = 0; i < values.size(); i++) {
			replacement.arguments()
				.add(i + 1, ASTNode.copySubtree(ast, values.get(i)));
			// Values are inserted from index 1 on, so a Throwable argument stays last:
			// log.warn("a" + x, e) becomes log.warn("a{}", x, e).
			argumentsRewrite.insertAt(astRewrite.createMoveTarget(values.get(i)), i + 1, null);
		}
		onRewrite();
		reportConcatenation(infix, replacement);
		return true;
	}

	private static boolean isString(Expression operand) {
		return AnnotationMatcher.isContentOfType(operand.resolveTypeBinding(), STRING);
	}

	/**
	 * Called for each rewritten log call with the original message argument and
	 * a detached copy of the new log call.
	 */
	public void reportConcatenation(InfixExpression concatenation, ASTNode replacement) {
		/* Consume event. */
	}
}
