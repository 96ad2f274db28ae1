package eu.zaldevex.core;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.lang.model.SourceVersion;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ExpressionStatement;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.Statement;
import org.eclipse.jdt.core.dom.Type;

import eu.zaldevex.rules.api.AbstractASTRuleVisitor;
import eu.zaldevex.rules.api.AnnotationMatcher;
import eu.zaldevex.rules.api.NodeUtils;
import eu.zaldevex.rules.api.SimpleNameCollector;

/**
 * Helper base of the visitors that rewrite {@link Optional} presence checks into lambda calls
 * (ifPresent, ifPresentOrElse, filter, map).
 */
public abstract class OptionalPresenceRule extends AbstractASTRuleVisitor {

	protected static final String optionalClassName = Optional.class.getName();

	/**
	 * Tries of numbered names before {@link #chooseVariableName} gives up.
	 */
	private static final int MAX_NAME_TRIES = 100;

	private static final String DEFAULT_NAME = "value"; //$NON-NLS-1$

	/**
	 * Nodes a rewrite removed; cleared after each rewrite.
	 */
	protected final List<ASTNode> removedNodes = new ArrayList<>();

	/**
	 * @return true when the invocation has the given name and a receiver whose erased type is the
	 *         given class
	 */
	protected boolean isInvocationOn(MethodInvocation mi, String className, String methodName) {
		Expression receiver = mi.getExpression();
		return receiver != null && methodName.equals(mi.getName()
			.getIdentifier()) && AnnotationMatcher.isContentOfType(receiver.resolveTypeBinding(), className);
	}

	/**
	 * @return true when the type cannot move onto a lambda parameter: missing, {@code var} or
	 *         unresolved
	 */
	protected boolean isUnsupportedType(Type type) {
		return type == null || type.isVar() || type.resolveBinding() == null;
	}

	/**
	 * Chooses a lambda parameter name from the type of the get() calls (e.g. user for User, else
	 * value), numbered until it is used neither in the branch nor in the enclosing scope.
	 *
	 * @return the name, or "" when none is free
	 */
	protected String chooseVariableName(Statement branch, List<MethodInvocation> getInvocations) {
		ITypeBinding type = getInvocations.get(0)
			.resolveTypeBinding();
		String base = type == null ? DEFAULT_NAME
				: IdentifierNames.toCamelCase(type.getErasure()
					.getName())
					.filter(SourceVersion::isName)
					.orElse(DEFAULT_NAME);
		ASTNode scope = NodeUtils.getEnclosingScope(branch);
		Set<String> usedNames = new HashSet<>(collectIdentifiers(scope != null ? scope : branch));
		for (int i = 0; i < MAX_NAME_TRIES; i++) {
			String candidate = i == 0 ? base : base + i;
			if (!usedNames.contains(candidate)) {
				return candidate;
			}
		}
		return ""; //$NON-NLS-1$
	}

	private static List<String> collectIdentifiers(ASTNode node) {
		SimpleNameCollector collector = new SimpleNameCollector();
		node.accept(collector);
		return collector.getSimpleNames()
			.stream()
			.map(SimpleName::getIdentifier)
			.collect(Collectors.toList());
	}

	/**
	 * A branch that becomes a lambda body must not change or read local variables that are not
	 * effectively final (an assignment makes the variable so too).
	 *
	 * @return true when the statement uses such a variable declared outside it
	 */
	protected boolean containsNonFinalLocal(Statement statement) {
		NonFinalLocalDetector detector = new NonFinalLocalDetector();
		statement.accept(detector);
		return detector.foundNonFinalLocal();
	}

	/**
	 * @return the expression of an expression statement, or of a block holding only one; any other
	 *         statement as is
	 */
	protected ASTNode unwrapExpression(Statement statement) {
		Statement single = statement;
		if (statement instanceof Block block && block.statements()
			.size() == 1) {
			single = (Statement) block.statements()
				.get(0);
		}
		if (single instanceof ExpressionStatement expressionStatement) {
			return expressionStatement.getExpression();
		}
		return statement;
	}
}
