/*
 * Navigates from a variable name to its declaring fragment, its declaration statement and the
 * blocks around it, using the compilation unit's binding lookup. When a name is unresolved,
 * declared outside this unit, or not in a local declaration statement, the lookups return null or
 * an empty Optional instead of throwing, so callers must check results.
 */
package eu.zaldevex.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.IBinding;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.VariableDeclarationStatement;

import eu.zaldevex.rules.api.NodeUtils;

public class VariableNodes {

	private VariableNodes() {
		// not meant to be instantiated
	}

	/**
	 * Resolves the binding and asks the enclosing CompilationUnit for the declaring node. Fields
	 * and locals declared through fragments are returned. Parameters, which are
	 * SingleVariableDeclaration nodes, give null.
	 */
	public static VariableDeclarationFragment findVariableFragment(SimpleName name) {
		CompilationUnit compilationUnit = NodeUtils.getSpecificAncestor(name, CompilationUnit.class);
		IBinding binding = name.resolveBinding();
		// Only variable names are looked up; type and method names and unresolved names give null.
		if (binding == null || binding.getKind() != IBinding.VARIABLE) {
			return null;
		}

		ASTNode declaringNode = compilationUnit.findDeclaringNode(binding);
		if (declaringNode != null && declaringNode.getNodeType() == ASTNode.VARIABLE_DECLARATION_FRAGMENT) {
			return (VariableDeclarationFragment) declaringNode;
		}

		return null;
	}

	public static VariableDeclarationStatement findVariableStatement(SimpleName name) {
		VariableDeclarationFragment declarationFragment = findVariableFragment(name);
		if (declarationFragment == null) {
			return null;
		}

		// Fragments also occur in field declarations, for-loop initialisers and variable
		// declaration expressions, and these give null here. For "int a = 1, b = 2;" the names a
		// and b both return the same statement.
		if (declarationFragment.getLocationInParent() != VariableDeclarationStatement.FRAGMENTS_PROPERTY) {
			return null;
		}

		return (VariableDeclarationStatement) declarationFragment.getParent();
	}

	public static Optional<Block> findEnclosingBlock(VariableDeclarationFragment fragment) {
		if (fragment.getLocationInParent() != VariableDeclarationStatement.FRAGMENTS_PROPERTY) {
			return Optional.empty();
		}

		return NodeUtils.findParentBlock((VariableDeclarationStatement) fragment.getParent());
	}

	/**
	 * Returns a {@code List} of {@code Block}s containing the {@code SimpleName}
	 * from inside out up until the {@code end} {@code Block}
	 */
	public static List<Block> getBlocksUpTo(Block end, SimpleName simpleName) {
		// Walks up from the name's parent, adding each Block innermost first, and stops right
		// after end is added. If end is not an ancestor, every enclosing block up to the root is
		// returned.
		List<Block> list = new ArrayList<>();

		ASTNode parent = simpleName.getParent();
		while (parent != null) {
			if (parent.getNodeType() == ASTNode.BLOCK) {
				list.add((Block) parent);
				if (parent == end) {
					return list;
				}
			}
			parent = parent.getParent();
		}

		return list;
	}

	public static Expression getInitializerExpression(VariableDeclarationFragment fragment) {
		Expression initializer = fragment.getInitializer();
		if (initializer == null) {
			return null;
		}

		// An explicit null initializer is treated like no initializer, so both "Object o;" and
		// "Object o = null;" give null.
		if (initializer.getNodeType() == ASTNode.NULL_LITERAL) {
			return null;
		}

		return initializer;
	}
}
