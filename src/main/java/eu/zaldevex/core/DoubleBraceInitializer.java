/*
 * Reads a collection created with an anonymous subclass whose first instance initializer block
 * contains only add calls, or put calls for maps, and gathers the arguments of those calls in
 * order. accept casts its input and calls collectInitializerEntries. That method checks the type,
 * picks the method name through the inherited chooseMethodName and hands the block's statements to
 * collectStatements. The collected field is set only when every statement matches.
 */
package eu.zaldevex.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.AnonymousClassDeclaration;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ExpressionStatement;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.Initializer;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.Statement;

import eu.zaldevex.rules.api.AnnotationMatcher;
import eu.zaldevex.rules.api.NodeUtils;

public class DoubleBraceInitializer extends AbstractCollectionInitializer {

	/**
	 * Handles instance initializers for collections. Matches all of the
	 * following examples:
	 * 
	 *
	 * <pre>
	 * {@code new ArrayList<>() {{ add("String Literal"); }};}
	 * {@code new ArrayList<>() {{ add(new Object()); }};}
	 * {@code new ArrayList() {{ add(String.format("%d", 0)); }};}
	 * {@code new ArrayList() {{ add(var); }};}
	 * {@code new ArrayList<>() {{ add("1"); add("2"); }};}
	 * {@code Arrays.asList(new ArrayList<>() {{ add("1"); add("2"); }});}
	 * </pre>
	 */
	public void collectInitializerEntries(ClassInstanceCreation creation) {
		ITypeBinding binding = creation.getType()
			.resolveBinding();
		// A type that fails the check against List, Set and Map returns early and leaves the
		// collected expressions unchanged.
		if (!AnnotationMatcher.matchesAnyType(binding, collectionTypeNames)) {
			return;
		}

		AnonymousClassDeclaration anonymousClassDeclaration = creation.getAnonymousClassDeclaration();
		if (anonymousClassDeclaration == null) {
			return;
		}

		// Only the first initializer block of the anonymous body is inspected; any later blocks
		// are not read.
		Initializer initializer = NodeUtils.findFirstOfType(anonymousClassDeclaration.bodyDeclarations(),
				Initializer.class)
			.orElse(null);
		if (initializer == null) {
			return;
		}

		List<Statement> statements = NodeUtils.convertToTypedList(initializer.getBody()
			.statements(), Statement.class);
		String methodName = chooseMethodName(binding);
		// A map entry needs a key and a value, so put calls must carry two arguments, while add
		// calls carry one.
		int expectedArgs = putMethodName.equals(methodName) ? 2 : 1;
		collectStatements(methodName, expectedArgs, statements);
	}

	private boolean collectStatements(String methodName, int expectedArgs, List<Statement> statements) {
		// Builds into a local list so that a failed match leaves the field untouched. An empty
		// block yields an empty list and true.
		List<Expression> collected = new ArrayList<>();
		for (Statement statement : statements) {
			List<Expression> statementExprs = matchStatement(methodName, expectedArgs, statement);
			if (statementExprs.isEmpty()) {
				// A single statement that does not match, such as a loop or a call with another
				// name, rejects the whole block.
				return false;
			}
			// Arguments are flattened in order: put("a", 1); put("b", 2) gives ["a", 1, "b", 2].
			collected.addAll(statementExprs);
		}
		this.collected = collected;
		return true;
	}

	private List<Expression> matchStatement(String methodName, int expectedArgs, Statement statement) {
		if (statement.getNodeType() != ASTNode.EXPRESSION_STATEMENT) {
			return Collections.emptyList();
		}
		Expression expression = ((ExpressionStatement) statement).getExpression();
		if (expression.getNodeType() != ASTNode.METHOD_INVOCATION) {
			return Collections.emptyList();
		}
		MethodInvocation invocation = (MethodInvocation) expression;

		SimpleName name = invocation.getName();
		Expression receiver = invocation.getExpression();
		List<Expression> arguments = NodeUtils.convertToTypedList(invocation.arguments(), Expression.class);
		int size = arguments.size();

		// The call must have no explicit receiver, so this.add(x) or list.add(x) do not match. Its
		// argument count must also equal expectedArgs exactly.
		if (receiver == null && methodName.equals(name.getIdentifier()) && expectedArgs == size) {
			return arguments;
		}
		return Collections.emptyList();
	}

	@Override
	public boolean isUnsupported() {
		return super.isUnsupported();
	}

	@Override
	public List getExpressionStatements() {
		return super.getExpressionStatements();
	}

	/**
	 * Null until a block has matched in full.
	 */
	@Override
	public List getCollectedExpressions() {
		return super.getCollectedExpressions();
	}

	@Override
	public List getVariableFragments() {
		return super.getVariableFragments();
	}

	@Override
	public void accept(Expression initializer) {
		// Any other kind of expression fails the cast with a ClassCastException.
		collectInitializerEntries((ClassInstanceCreation) initializer);
	}
}
