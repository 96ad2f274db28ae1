package eu.zaldevex.rules.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.Initializer;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.ParameterizedType;
import org.eclipse.jdt.core.dom.ParenthesizedExpression;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.Statement;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.VariableDeclarationExpression;
import org.eclipse.jdt.core.dom.VariableDeclarationStatement;

/**
 * Static helpers for finding, filtering and typing nodes of the JDT DOM. None of them changes the
 * AST.
 */
public final class NodeUtils {

	private NodeUtils() {
		// Helper class
	}

	/**
	 * Keeps the elements of the list that are instances of the given type, cast and in order, in a
	 * new mutable list. For example, the {@link Modifier}s of a mixed {@code modifiers()} list.
	 */
	public static <T> List<T> convertToTypedList(List<?> list, Class<T> type) {
		return list.stream()
			.filter(type::isInstance)
			.map(type::cast)
			.collect(Collectors.toCollection(ArrayList::new));
	}

	/**
	 * The nearest proper ancestor of the node that is an instance of the given type, or null if
	 * there is none. The node itself is never returned.
	 */
	public static <T extends ASTNode> T getSpecificAncestor(ASTNode node, Class<T> type) {
		ASTNode parent = node.getParent();
		while (parent != null && !type.isInstance(parent)) {
			parent = parent.getParent();
		}
		return type.cast(parent);
	}

	/**
	 * The first element of the list that is an instance of the given type.
	 */
	public static <T> Optional<T> findFirstOfType(List<?> list, Class<T> type) {
		return list.stream()
			.filter(type::isInstance)
			.map(type::cast)
			.findFirst();
	}

	/**
	 * The element of a list that holds exactly one element, if it is an instance of the given
	 * type; otherwise empty.
	 */
	public static <T> Optional<T> findSingletonListElement(List<?> list, Class<T> type) {
		if (list.size() != 1) {
			return Optional.empty();
		}
		return Optional.of(list.get(0))
			.filter(type::isInstance)
			.map(type::cast);
	}

	/**
	 * The only statement of the block, if it is an instance of the given type.
	 */
	public static <T extends Statement> Optional<T> findSingleBlockStatement(Block block, Class<T> type) {
		return findSingletonListElement(block.statements(), type);
	}

	/**
	 * The only argument of the invocation, if it is an instance of the given type.
	 */
	public static <T extends Expression> Optional<T> findSingleInvocationArgument(MethodInvocation invocation,
			Class<T> type) {
		return findSingletonListElement(invocation.arguments(), type);
	}

	/**
	 * The only argument of the invocation; empty when it has none or several.
	 */
	public static Optional<Expression> findSingleArgument(MethodInvocation invocation) {
		return findSingleInvocationArgument(invocation, Expression.class);
	}

	/**
	 * The block whose statement list directly holds the statement; otherwise empty.
	 */
	public static Optional<Block> findParentBlock(Statement statement) {
		ASTNode parent = statement.getParent();
		if (parent instanceof Block) {
			return Optional.of((Block) parent);
		}
		return Optional.empty();
	}

	/**
	 * The statement just before the given one in its parent block, if it is an instance of the
	 * given type. Empty for the first statement or a statement that is not in a block.
	 */
	public static <T extends Statement> Optional<T> findPreviousSiblingStatement(Statement statement, Class<T> type) {
		return findParentBlock(statement).flatMap(block -> {
			List<?> statements = block.statements();
			int index = statements.indexOf(statement);
			if (index < 1) {
				return Optional.empty();
			}
			return Optional.of(statements.get(index - 1))
				.filter(type::isInstance)
				.map(type::cast);
		});
	}

	/**
	 * The outermost parenthesized expression around the node, or the node itself when it is not
	 * parenthesized.
	 */
	public static ASTNode getOutermostParenthesized(ASTNode node) {
		ASTNode current = node;
		while (current.getParent() instanceof ParenthesizedExpression) {
			current = current.getParent();
		}
		return current;
	}

	/**
	 * The nearest enclosing method, initializer or field declaration, or null if there is none.
	 */
	public static ASTNode getEnclosingScope(ASTNode node) {
		ASTNode parent = node.getParent();
		while (parent != null && !(parent instanceof MethodDeclaration || parent instanceof Initializer
				|| parent instanceof FieldDeclaration)) {
			parent = parent.getParent();
		}
		return parent;
	}

	/**
	 * Whether a {@link Modifier} of the list satisfies the predicate. Other elements, such as
	 * annotations, are skipped.
	 */
	public static boolean hasModifier(List<?> modifiers, Predicate<Modifier> predicate) {
		return convertToTypedList(modifiers, Modifier.class).stream()
			.anyMatch(predicate);
	}

	/**
	 * The expression if it is a simple name, or the receiver of a method invocation if that is a
	 * simple name ({@code it.hasNext()} gives {@code it}); otherwise null.
	 */
	public static SimpleName extractSimpleName(Expression expression) {
		if (expression instanceof SimpleName) {
			return (SimpleName) expression;
		}
		if (expression instanceof MethodInvocation
				&& ((MethodInvocation) expression).getExpression() instanceof SimpleName) {
			return (SimpleName) ((MethodInvocation) expression).getExpression();
		}
		return null;
	}

	/**
	 * The single type argument of a declared parameterized type, such as {@code String} in
	 * {@code Iterator<String> it = ...}; null for any other declaration.
	 */
	public static Type getElementType(ASTNode iteratorDeclaration) {
		Type type = null;
		if (iteratorDeclaration instanceof VariableDeclarationStatement) {
			type = ((VariableDeclarationStatement) iteratorDeclaration).getType();
		} else if (iteratorDeclaration instanceof VariableDeclarationExpression) {
			type = ((VariableDeclarationExpression) iteratorDeclaration).getType();
		}
		if (!(type instanceof ParameterizedType)) {
			return null;
		}
		return findSingletonListElement(((ParameterizedType) type).typeArguments(), Type.class).orElse(null);
	}

	/**
	 * Whether comments belong to the node that a rewrite would lose.
	 */
	public static boolean hasCommentsToPreserve(ASTNode node, CommentRewriter commentRewriter) {
		return !commentRewriter.findRelatedComments(node)
			.isEmpty();
	}
}
