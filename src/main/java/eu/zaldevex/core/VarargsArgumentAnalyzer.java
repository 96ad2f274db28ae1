/*
 * Classifies the argument list of a method call as a possible varargs call and records what it
 * finds in flags or in a pending invocation. A call with any count other than one argument sets
 * multipleArguments, and an array-creation argument sets arrayCreationArgument. An existing
 * non-primitive array passed from a standalone statement inside a block is kept as
 * ExpressionParts. The flags are only ever set, never cleared, so they reflect every call made on
 * one instance, while a later pending invocation replaces an earlier one.
 */
package eu.zaldevex.core;

import java.util.List;
import java.util.Optional;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ExpressionStatement;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.MethodInvocation;

import eu.zaldevex.rules.api.NodeUtils;

class VarargsArgumentAnalyzer {

	private boolean multipleArguments;

	private boolean arrayCreationArgument;

	private ExpressionParts pendingInvocation;

	boolean analyzeArguments(MethodInvocation invocation, List<Expression> arguments) {
		// Zero arguments also land here and set multipleArguments.
		if (arguments.size() != 1) {
			multipleArguments = true;
			return true;
		}
		Expression argument = arguments.get(0);
		if (argument.getNodeType() == ASTNode.NULL_LITERAL) {
			return true;
		}
		if (!isNonPrimitiveArray(argument)) {
			return true;
		}
		if (argument.getNodeType() == ASTNode.ARRAY_CREATION) {
			arrayCreationArgument = true;
			return true;
		}

		// This is the only case that returns false, apart from the missing-block case below: an
		// existing object array whose call is not a standalone expression statement.
		if (invocation.getLocationInParent() != ExpressionStatement.EXPRESSION_PROPERTY) {
			return false;
		}

		ExpressionStatement exprStmt = (ExpressionStatement) invocation.getParent();
		Block block = NodeUtils.findParentBlock(exprStmt)
			.orElse(null);
		if (block == null) {
			return false;
		}

		this.pendingInvocation = new ExpressionParts(argument, exprStmt, block);
		return true;
	}

	private static boolean isNonPrimitiveArray(Expression expression) {
		ITypeBinding typeBinding = expression.resolveTypeBinding();
		if (typeBinding == null || !typeBinding.isArray()) {
			return false;
		}
		// Arrays such as String[] or int[][] pass, because their component type is not primitive;
		// int[] does not.
		return !typeBinding.getComponentType()
			.isPrimitive();
	}

	/**
	 * @return the multipleArguments
	 */
	boolean getMultipleArguments() {
		return multipleArguments;
	}

	/**
	 * @return the arrayCreationArgument
	 */
	boolean getArrayCreationArgument() {
		return arrayCreationArgument;
	}

	/**
	 * @return the pendingInvocation
	 */
	Optional<ExpressionParts> getPendingInvocation() {
		return Optional.ofNullable(this.pendingInvocation);
	}

}
