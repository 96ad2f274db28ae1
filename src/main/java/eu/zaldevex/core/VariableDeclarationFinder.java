/*
 * Finds the declaration fragment of a variable inside a scope block. The result is discarded when
 * the same identifier is used after the declaration but before the given enhanced for loop is
 * reached. Only the scope block is entered until the declaration is found; after that, nested
 * blocks are entered too. Once the result has been invalidated, preVisit2 refuses every further
 * node, which ends the search.
 */
package eu.zaldevex.core;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.EnhancedForStatement;
import org.eclipse.jdt.core.dom.IBinding;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;

class VariableDeclarationFinder extends ASTVisitor {

	private boolean searchingDeclaration = true;
	private boolean insideScope = false;
	private boolean beforeLoop = true;
	private boolean aborted = false;

	private EnhancedForStatement loopStatement;
	private SimpleName variableName;

	private VariableDeclarationFragment declarationFragment;

	private Block scopeBlock;

	public VariableDeclarationFinder(Block scopeBlock, EnhancedForStatement loopStatement, SimpleName variableName) {
		this.loopStatement = loopStatement;
		this.variableName = variableName;
		this.scopeBlock = scopeBlock;
	}

	public VariableDeclarationFragment getDeclarationFragment() {
		return this.declarationFragment;
	}

	@Override
	public boolean preVisit2(ASTNode node) {
		return !aborted;
	}

	@Override
	public boolean visit(Block block) {
		// Blocks other than the scope block are skipped until the declaration has been found.
		if (scopeBlock == block) {
			return true;
		} else if (insideScope) {
			return true;
		}
		return false;
	}

	@Override
	public boolean visit(EnhancedForStatement statement) {
		if (statement == this.loopStatement) {
			// Once the target loop is reached, later uses, including those inside the loop, no
			// longer invalidate the declaration.
			this.beforeLoop = false;
		}
		return true;
	}

	@Override
	public boolean visit(SimpleName name) {
		IBinding binding = name.resolveBinding();
		if (binding == null || IBinding.VARIABLE != binding.getKind()) {
			return true;
		}
		if (searchingDeclaration && name.getIdentifier()
			.equals(variableName.getIdentifier())) {
			ASTNode parent = name.getParent();
			// A matching identifier outside a declaration fragment is ignored here, and the search
			// for the declaration continues.
			if (ASTNode.VARIABLE_DECLARATION_FRAGMENT == parent.getNodeType()) {
				this.declarationFragment = (VariableDeclarationFragment) parent;
				this.searchingDeclaration = false;
				this.insideScope = true;
			}
		} else if (insideScope && beforeLoop && name.getIdentifier()
			.equals(variableName.getIdentifier())) {
			invalidateDeclaration();
		}

		return true;
	}

	private void invalidateDeclaration() {
		// A null fragment tells callers that no usable declaration exists.
		declarationFragment = null;
		aborted = true;

	}

}
