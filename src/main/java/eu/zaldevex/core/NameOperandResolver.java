package eu.zaldevex.core;

import java.util.List;

import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ExpressionStatement;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.Statement;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;

import eu.zaldevex.rules.api.AnnotationMatcher;
import eu.zaldevex.rules.api.NameUsageFinder;
import eu.zaldevex.rules.api.NodeUtils;

/**
 * Collects the operands that a local String variable is built of: its initializer and the
 * {@code +=} statements that follow it in its block, up to the statement using the given name.
 */
public class NameOperandResolver {

	private final SimpleName name;

	/**
	 * A resolver for the variable that the given name denotes.
	 */
	public NameOperandResolver(SimpleName name) {
		this.name = name;
	}

	/**
	 * @return the collected operands, or null when the variable is not such a local or is used
	 *         otherwise before the given name
	 */
	public OperandCollector resolve() {
		VariableDeclarationFragment fragment = VariableNodes.findVariableFragment(name);
		if (fragment == null) {
			return null;
		}
		IVariableBinding binding = fragment.resolveBinding();
		Expression initializer = VariableNodes.getInitializerExpression(fragment);
		Block block = VariableNodes.findEnclosingBlock(fragment)
			.orElse(null);
		if (binding == null || initializer == null || block == null
				|| !AnnotationMatcher.isContentOfType(binding.getType(), String.class.getName())) {
			return null;
		}
		OperandCollector collector = new OperandCollector();
		collector.collect(initializer);
		List<Statement> statements = NodeUtils.convertToTypedList(block.statements(), Statement.class);
		for (Statement statement : statements.subList(statements.indexOf(fragment.getParent()) + 1, statements.size())) {
			if (statement.getStartPosition() <= name.getStartPosition()
					&& name.getStartPosition() < statement.getStartPosition() + statement.getLength()) {
				return collector;
			}
			NameUsageFinder finder = new NameUsageFinder(fragment.getName());
			statement.accept(finder);
			if (finder.getUsages()
				.isEmpty()) {
				continue;
			}
			Expression appended = findAppended(statement, binding);
			if (appended == null || finder.getUsages()
				.size() != 1) {
				return null;
			}
			collector.collect(appended);
		}
		return null;
	}

	private static Expression findAppended(Statement statement, IVariableBinding binding) {
		if (statement instanceof ExpressionStatement expressionStatement
				&& expressionStatement.getExpression() instanceof Assignment assignment
				&& assignment.getOperator() == Assignment.Operator.PLUS_ASSIGN
				&& assignment.getLeftHandSide() instanceof SimpleName left && binding.isEqualTo(left.resolveBinding())) {
			return assignment.getRightHandSide();
		}
		return null;
	}
}
