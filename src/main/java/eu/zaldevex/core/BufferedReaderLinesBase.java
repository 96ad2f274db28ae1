/*
 * Rewrites readLine loops over a BufferedReader into reader.lines().forEach(line -> body). The two
 * visit methods each recognize their own loop shape and share findReader, findNullComparedOperand
 * and isExtractable. Both then call replaceLoop, which builds the call, calls the createFix hook
 * and then onRewrite. The while form also removes the separate declaration of the line variable.
 */
package eu.zaldevex.core;

import java.util.Collections;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ForStatement;
import org.eclipse.jdt.core.dom.IBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.InfixExpression;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.NullLiteral;
import org.eclipse.jdt.core.dom.ParenthesizedExpression;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.Statement;
import org.eclipse.jdt.core.dom.VariableDeclarationExpression;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.VariableDeclarationStatement;
import org.eclipse.jdt.core.dom.WhileStatement;

import eu.zaldevex.rules.api.AbstractASTRuleVisitor;
import eu.zaldevex.rules.api.AnnotationMatcher;
import eu.zaldevex.rules.api.AstNodeFactory;

/**
 * Replaces {@code while ((line = reader.readLine()) != null) body} and
 * {@code for (String line = reader.readLine(); line != null; line = reader.readLine()) body} by
 * {@code reader.lines().forEach(line -> body);} on a BufferedReader, and calls
 * {@link #createFix(Statement)}.
 */
public abstract class BufferedReaderLinesBase extends AbstractASTRuleVisitor {

	private static final String BUFFERED_READER = "java.io.BufferedReader"; //$NON-NLS-1$
	private static final String READ_LINE = "readLine"; //$NON-NLS-1$

	/**
	 * Rewrites a matching while loop; the {@code line} declaration, in an
	 * enclosing block, is removed.
	 *
	 * @return true
	 */
	@Override
	public boolean visit(WhileStatement loop) {
		// Parentheses are stripped, so (line = r.readLine()) != null yields the assignment.
		Expression readLine = findNullComparedOperand(loop.getExpression());
		while (readLine instanceof ParenthesizedExpression) {
			readLine = ((ParenthesizedExpression) readLine).getExpression();
		}
		if (!(readLine instanceof Assignment)) {
			return true;
		}
		Assignment assignment = (Assignment) readLine;
		Expression reader = findReader(assignment.getRightHandSide());
		// Compound operators such as += and a non-simple left side are rejected.
		if (reader == null || assignment.getOperator() != Assignment.Operator.ASSIGN
				|| !(assignment.getLeftHandSide() instanceof SimpleName)) {
			return true;
		}
		SimpleName line = (SimpleName) assignment.getLeftHandSide();
		IBinding binding = line.resolveBinding();
		// The line variable must be a local variable, not a field.
		if (!(binding instanceof IVariableBinding) || ((IVariableBinding) binding).isField()) {
			return true;
		}
		// The finder does not descend into the loop body, where the name becomes the lambda
		// parameter, and accepts every other use.
		VariableUsageFinder usageFinder = new VariableUsageFinder(line) {
			@Override
			public boolean visit(Block block) {
				return block != loop.getBody();
			}

			@Override
			protected boolean checkUse(SimpleName name) {
				return true;
			}
		};
		VariableDeclarationFragment fragment = usageFinder.getFragment();
		if (fragment == null || !usageFinder.isInlineable((Block) fragment.getParent()
			.getParent()) || !isExtractable(loop.getBody(), line)) {
			return true;
		}
		VariableDeclarationStatement declaration = (VariableDeclarationStatement) fragment.getParent();
		// The whole declaration goes when line is its only fragment; otherwise String line, prev;
		// keeps String prev;.
		if (declaration.fragments()
			.size() == 1) {
			astRewrite.remove(declaration, null);
		} else {
			astRewrite.remove(fragment, null);
		}
		replaceLoop(loop, reader, line, loop.getBody());
		return true;
	}

	/**
	 * Rewrites a matching for loop.
	 *
	 * @return true
	 */
	@Override
	public boolean visit(ForStatement loop) {
		// Only one declaration initializer with one fragment and one assignment updater is
		// accepted.
		if (loop.initializers()
			.size() != 1 || loop.updaters()
				.size() != 1 || !(loop.initializers()
					.get(0) instanceof VariableDeclarationExpression)) {
			return true;
		}
		VariableDeclarationExpression initializer = (VariableDeclarationExpression) loop.initializers()
			.get(0);
		if (initializer.fragments()
			.size() != 1 || !(loop.updaters()
				.get(0) instanceof Assignment)) {
			return true;
		}
		VariableDeclarationFragment fragment = (VariableDeclarationFragment) initializer.fragments()
			.get(0);
		SimpleName line = fragment.getName();
		Assignment updater = (Assignment) loop.updaters()
			.get(0);
		Expression reader = findReader(fragment.getInitializer());
		Expression nextReader = findReader(updater.getRightHandSide());
		Expression compared = findNullComparedOperand(loop.getExpression());
		// Receivers are compared by identifier, so for (String l = r.readLine(); l != null; l =
		// r.readLine()) matches, while a this.r receiver does not.
		if (reader instanceof SimpleName && nextReader instanceof SimpleName && compared instanceof SimpleName
				&& ((SimpleName) reader).getIdentifier()
					.equals(((SimpleName) nextReader).getIdentifier())
				&& updater.getLeftHandSide() instanceof SimpleName && ((SimpleName) updater.getLeftHandSide())
					.getIdentifier()
					.equals(line.getIdentifier())
				&& ((SimpleName) compared).getIdentifier()
					.equals(line.getIdentifier())
				&& isExtractable(loop.getBody(), line)) {
			replaceLoop(loop, reader, line, loop.getBody());
		}
		return true;
	}

	/**
	 * Called when a loop was replaced; resolvers override it to report it.
	 */
	protected void createFix(Statement loop) {
		/* Consume event. */
	}

	private void replaceLoop(Statement loop, Expression reader, SimpleName line, Statement body) {
		AST ast = loop.getAST();
		MethodInvocation lines = ast.newMethodInvocation();
		lines.setExpression((Expression) astRewrite.createCopyTarget(reader));
		lines.setName(ast.newSimpleName("lines")); //$NON-NLS-1$
		MethodInvocation forEach = ast.newMethodInvocation();
		forEach.setExpression(lines);
		forEach.setName(ast.newSimpleName("forEach")); //$NON-NLS-1$
		forEach.arguments()
			.add(AstNodeFactory.createLambdaExpression(ast, astRewrite.createMoveTarget(body), line.getIdentifier()));
		astRewrite.replace(loop, ast.newExpressionStatement(forEach), null);
		// createFix receives the original loop before onRewrite runs.
		createFix(loop);
		onRewrite();
	}

	/**
	 * @return the operand compared with {@code != null}, or null
	 */
	private static Expression findNullComparedOperand(Expression condition) {
		if (!(condition instanceof InfixExpression)) {
			return null;
		}
		InfixExpression infix = (InfixExpression) condition;
		// Only x != null with null on the right is accepted; null != x and extended operands are
		// rejected.
		if (infix.getOperator() != InfixExpression.Operator.NOT_EQUALS || infix.hasExtendedOperands()
				|| !(infix.getRightOperand() instanceof NullLiteral)) {
			return null;
		}
		return infix.getLeftOperand();
	}

	/**
	 * @return the BufferedReader of a {@code reader.readLine()} call, or null
	 */
	private static Expression findReader(ASTNode node) {
		if (!(node instanceof MethodInvocation) || !READ_LINE.equals(((MethodInvocation) node).getName()
			.getIdentifier()) || !((MethodInvocation) node).arguments()
				.isEmpty()) {
			return null;
		}
		Expression reader = ((MethodInvocation) node).getExpression();
		// A readLine call with no receiver, or with one not matching BufferedReader, is rejected.
		if (reader == null || !AnnotationMatcher.matchesAnyType(reader.resolveTypeBinding(),
				Collections.singletonList(BUFFERED_READER))) {
			return null;
		}
		return reader;
	}

	/**
	 * @return true when the body has no jump, captures only effectively final
	 *         locals besides the line, and handles its checked exceptions
	 */
	private static boolean isExtractable(Statement body, SimpleName line) {
		EffectivelyFinalVariableCollector collector = new EffectivelyFinalVariableCollector(line);
		body.accept(collector);
		// A lambda body cannot break or continue the outer loop, capture non-final locals, or
		// throw checked exceptions, so each of these blocks the rewrite.
		return !JumpStatementDetector.containsJumpStatement(body) && !collector.hasCandidates()
				&& EscapeChecker.isConfinedTo(body, body);
	}
}
