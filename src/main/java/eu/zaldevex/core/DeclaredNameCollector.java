/*
 * Gathers the names introduced by variable declaration fragments and single variable declarations
 * during a traversal, and stops for good once the traversal reaches the boundary node. Blocks, for
 * statements and method declarations are entered only when they appear, compared by identity, in
 * the supplied scope list, so declarations in scopes outside that list are skipped. Names are
 * appended in traversal order, and the internal list itself is handed out.
 */
package eu.zaldevex.core;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.ForStatement;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;

import eu.zaldevex.rules.api.AbstractASTRuleVisitor;

/**
 * Collects all names of declared variables in the AST from a particular root
 * node up until a boundary node.
 *
 */
public class DeclaredNameCollector extends AbstractASTRuleVisitor {

	private ASTNode boundary;
	private boolean collecting;

	private List<SimpleName> declaredNames = new ArrayList<>();
	private List<ASTNode> scopeNodes;

	public DeclaredNameCollector() {
		this.collecting = true;
	}

	public DeclaredNameCollector(ASTNode boundary, List<ASTNode> scopeNodes) {
		this();
		this.boundary = boundary;
		this.scopeNodes = scopeNodes;
	}

	/**
	 * Once the boundary is met, collecting stays false. The boundary itself and every node reached
	 * afterwards are therefore pruned.
	 */
	@Override
	public boolean preVisit2(ASTNode node) {
		if (node == boundary) {
			collecting = false;
		}

		return collecting;
	}

	@Override
	public boolean visit(Block block) {
		return scopeNodes.stream().anyMatch(n -> n == block);
	}

	@Override
	public boolean visit(ForStatement forStatement) {
		return scopeNodes.stream().anyMatch(n -> n == forStatement);
	}

	@Override
	public boolean visit(MethodDeclaration methodDeclaration) {
		return scopeNodes.stream().anyMatch(n -> n == methodDeclaration);
	}

	@Override
	public boolean visit(VariableDeclarationFragment node) {
		if (collecting) {
			declaredNames.add(node.getName());
		}
		return collecting;
	}

	@Override
	public boolean visit(SingleVariableDeclaration node) {
		if (collecting) {
			declaredNames.add(node.getName());
		}
		return collecting;
	}

	public List<SimpleName> getDeclaredNames() {
		return declaredNames;
	}
}
