package eu.zaldevex.core;

import java.util.List;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.ExpressionStatement;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.PrimitiveType;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.Statement;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.VariableDeclarationStatement;
import org.eclipse.jdt.core.dom.rewrite.ASTRewrite;

import eu.zaldevex.rules.api.NameUsageFinder;
import eu.zaldevex.rules.api.NodeUtils;

/**
 * Analyses a lambda body {@code { T v = init; rest... }} whose leading declaration can become a map
 * step: {@code map(p -> init)} followed by a lambda {@code v -> rest}.
 */
public class DeclarationBlockAnalyzer {

	private final ASTRewrite astRewrite;
	private final List<Statement> statements;
	private VariableDeclarationStatement declaration;
	private VariableDeclarationFragment fragment;
	private boolean convertible;

	/**
	 * Analyses the body; the nodes it hands out are made through the given
	 * rewrite.
	 */
	public DeclarationBlockAnalyzer(SimpleName lambdaParameter, Block lambdaBody, ASTRewrite astRewrite) {
		this.astRewrite = astRewrite;
		this.statements = NodeUtils.convertToTypedList(lambdaBody.statements(), Statement.class);
		if (lambdaParameter == null || statements.size() < 2
				|| !(statements.get(0) instanceof VariableDeclarationStatement)) {
			return;
		}
		declaration = (VariableDeclarationStatement) statements.get(0);
		fragment = NodeUtils.findSingletonListElement(declaration.fragments(), VariableDeclarationFragment.class)
			.orElse(null);
		NameUsageFinder finder = new NameUsageFinder(lambdaParameter);
		getTrailingStatements().forEach(statement -> statement.accept(finder));
		convertible = fragment != null && fragment.getInitializer() != null && finder.getUsages()
			.isEmpty();
	}

	/**
	 * @return true when the body can be split into a map step and the rest
	 */
	public boolean isConvertible() {
		return convertible;
	}

	/**
	 * @return the declared type T (the original node)
	 */
	public Type getVariableType() {
		return declaration.getType();
	}

	/**
	 * @return the initializer, moved; the body of the map lambda
	 */
	public ASTNode getValueNode() {
		return astRewrite.createMoveTarget(fragment.getInitializer());
	}

	/**
	 * @return the trailing statements, moved into a new block; the moved
	 *         expression when they are a single expression statement
	 */
	public ASTNode getRestNode() {
		ExpressionStatement expressionStatement = getExpressionStatement();
		if (expressionStatement != null) {
			return astRewrite.createMoveTarget(expressionStatement.getExpression());
		}
		Block rest = declaration.getAST()
			.newBlock();
		getTrailingStatements().forEach(statement -> rest.statements()
			.add(astRewrite.createMoveTarget(statement)));
		return rest;
	}

	/**
	 * @return a copy of the declared name v, the new lambda parameter
	 */
	public SimpleName getVariableName() {
		return (SimpleName) astRewrite.createCopyTarget(fragment.getName());
	}

	/**
	 * @return the only trailing statement when it is an expression statement,
	 *         else null
	 */
	public ExpressionStatement getExpressionStatement() {
		return NodeUtils.findSingletonListElement(getTrailingStatements(), ExpressionStatement.class)
			.orElse(null);
	}

	/**
	 * @return mapToInt, mapToLong or mapToDouble for T int, long or double, else
	 *         map
	 */
	public String getMapMethodName() {
		Type type = getVariableType();
		if (type.isPrimitiveType()) {
			PrimitiveType.Code code = ((PrimitiveType) type).getPrimitiveTypeCode();
			if (code == PrimitiveType.INT) {
				return "mapToInt"; //$NON-NLS-1$
			} else if (code == PrimitiveType.LONG) {
				return "mapToLong"; //$NON-NLS-1$
			} else if (code == PrimitiveType.DOUBLE) {
				return "mapToDouble"; //$NON-NLS-1$
			}
		}
		return "map"; //$NON-NLS-1$
	}

	/**
	 * @return the {@code final} modifier of the declaration, or null
	 */
	public Modifier getModifier() {
		return NodeUtils.convertToTypedList(declaration.modifiers(), Modifier.class)
			.stream()
			.filter(Modifier::isFinal)
			.findFirst()
			.orElse(null);
	}

	/**
	 * @return the leading declaration
	 */
	public VariableDeclarationStatement getDeclaration() {
		return declaration;
	}

	/**
	 * @return the statements after the declaration
	 */
	public List<Statement> getTrailingStatements() {
		return statements.subList(1, statements.size());
	}
}
