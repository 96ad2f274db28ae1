/*
 * Tracks how one index variable is used around a single while loop so the loop can be judged
 * convertible. The constructor accepts the last statement of the loop body as the index updater
 * only when that statement increments the index. preVisit2 then allows the visit only if such an
 * updater exists and the loop's nearest enclosing Block is the given scope block. During the
 * visit, the declaration fragment met in direct mode is recorded, and any other direct use marks
 * the index as mutated. isConvertible combines the superclass verdict with these checks.
 */
package eu.zaldevex.core;

import java.util.List;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.ExpressionStatement;
import org.eclipse.jdt.core.dom.IBinding;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.Statement;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.WhileStatement;

import eu.zaldevex.rules.api.NodeUtils;

/**
 * Analyses the usages of an index variable that is declared in the given
 * scope block and incremented by the last statement of a {@code while}-Loop.
 * 
 */
abstract class AbstractIndexWhileVisitor extends AbstractVariableUsageVisitor {

	protected static final String INDEX_DECLARATION_FRAGMENT_KEY = "index-declaration-fragment"; //$NON-NLS-1$
	protected static final String INDEX_UPDATER_KEY = "index-updater"; //$NON-NLS-1$

	private Block scopeBlock;
	private SimpleName indexName;

	private WhileStatement whileStatement;
	private VariableDeclarationFragment declarationFragment;
	private ExpressionStatement indexUpdater;
	/**
	 * Stays false until preVisit2 runs, so a visitor that was never accepted on a node is never
	 * convertible.
	 */
	private boolean applicable = false;

	protected AbstractIndexWhileVisitor(SimpleName indexName, SimpleName arrayName, WhileStatement whileStatement,
			Block scopeBlock) {
		super(arrayName);
		this.whileStatement = whileStatement;
		this.indexName = indexName;
		this.scopeBlock = scopeBlock;

		Statement body = whileStatement.getBody();
		if (body.getNodeType() == ASTNode.BLOCK) {
			List<Statement> bodyStatement = NodeUtils.convertToTypedList(((Block) body).statements(),
					Statement.class);
			// An empty body, a non-block body or a last statement that is not an increment leaves
			// indexUpdater null, and preVisit2 then rejects every node.
			if (!bodyStatement.isEmpty()) {
				Statement lastStatement = bodyStatement.get(bodyStatement.size() - 1);
				if (lastStatement.getNodeType() == ASTNode.EXPRESSION_STATEMENT) {
					ExpressionStatement incrementStatement = (ExpressionStatement) lastStatement;
					if (isIncrementOf(((ExpressionStatement) lastStatement).getExpression(), indexName)) {
						this.indexUpdater = incrementStatement;
						// The updater is passed to addReadNode as a read of the index.
						addReadNode(lastStatement);
					}
				}
			}
		}
	}

	@Override
	public boolean preVisit2(ASTNode node) {
		// This is recomputed for every node from fields that do not change during the visit, so
		// the verdict is the same each time. When it is false, each node is refused and nothing
		// below it is visited.
		applicable = indexUpdater != null
				&& scopeBlock == NodeUtils.getSpecificAncestor(whileStatement, Block.class);
		return applicable;
	}

	@Override
	public boolean visit(WhileStatement node) {
		if (node == whileStatement) {
			indexedAccessAllowed = true;
			directMode = false;
		}
		return true;
	}

	@Override
	public void endVisit(WhileStatement node) {
		if (node == whileStatement) {
			indexedAccessAllowed = false;
			flagged = true;
		}
	}

	@Override
	public boolean visit(Block block) {
		boolean descendInside = true;
		// In direct mode, nested blocks other than the scope block are skipped until the
		// declaration fragment has been found.
		if (block != scopeBlock && isDirectMode() && declarationFragment == null) {
			descendInside = false;
		}
		return descendInside;
	}

	@Override
	protected boolean matchesTrackedName(SimpleName node) {
		boolean matches = false;
		IBinding binding = node.resolveBinding();
		// Only the identifier and the variable kind are compared, not the binding itself, so a
		// different variable with the same name also matches.
		if (binding != null && IBinding.VARIABLE == binding.getKind() && node.getIdentifier()
			.equals(indexName.getIdentifier())) {
			matches = true;
		}
		return matches;
	}

	private boolean hasSafeDeclaration() {
		boolean hasSafeDeclaration = false;
		if (declarationFragment != null) {
			// Without a recorded declaration fragment, the index never counts as safely declared.
			hasSafeDeclaration = isZeroInitialized(declarationFragment);
		}

		return hasSafeDeclaration;
	}

	private boolean updaterMatches() {
		// The short-circuit order in isConvertible tests applicable first, and applicable implies
		// that indexUpdater is non-null, so this dereference runs only after that guarantee.
		return isIncrementOf(this.indexUpdater.getExpression(), indexName);
	}

	@Override
	public boolean isConvertible() {
		if (super.isConvertible() && applicable && hasSafeDeclaration() && updaterMatches()) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	protected void handleDirectUse(SimpleName node) {
		// A name in the NAME slot of a fragment is the declaration itself (for example the i in
		// int i = 0). Every other direct use counts as a mutation.
		if (VariableDeclarationFragment.NAME_PROPERTY == node.getLocationInParent()) {
			VariableDeclarationFragment fragment = (VariableDeclarationFragment) node.getParent();
			this.declarationFragment = fragment;
			addReadNode(fragment);
		} else {
			markMutated();
		}
	}

	@Override
	protected boolean isExcluded(SimpleName node) {
		ASTNode parent = node.getParent();
		ASTNode grandParent = parent.getParent();
		// Excluded are the index in the tracked loop's condition (for example the i in i < n),
		// names up to three levels inside the updater, and names in the declaration fragment or
		// one level below it. For i++ the name's parent is the postfix expression, whose parent is
		// the updater. For i = i + 1 the right-hand i goes through the infix expression and the
		// assignment before reaching the updater.
		if ((parent.getLocationInParent() == WhileStatement.EXPRESSION_PROPERTY && grandParent == whileStatement)
				|| parent == indexUpdater || parent.getParent() == indexUpdater
				|| parent.getParent()
					.getParent() == indexUpdater
				|| parent == declarationFragment || parent.getParent() == declarationFragment) {
			return true;
		} else {
			return false;
		}
	}
}
