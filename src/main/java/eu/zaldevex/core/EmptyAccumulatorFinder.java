/*
 * Looks for a declaration of the loop's accumulator, initialized with the empty string literal, in
 * the block around the loop. It walks that block in source order and stops at the target loop. The
 * three flags are shared by the visit methods: stillSafe halts all further descent through
 * preVisit2, searchBlocks keeps nested blocks closed until the declaration is found, and
 * continueLoopSearch ends descent at the target loop. The caller reads the result from
 * getFoundFragment after accept returns.
 */
package eu.zaldevex.core;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.EnhancedForStatement;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.FieldAccess;
import org.eclipse.jdt.core.dom.IBinding;
import org.eclipse.jdt.core.dom.QualifiedName;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.StringLiteral;
import org.eclipse.jdt.core.dom.StructuralPropertyDescriptor;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;

/**
 * 
 * Checks for an accumulator statement outside of the loop. The accumulator must
 * be initialized empty in the same block in which the loop resides and must not
 * be used in between.
 *
 */

class EmptyAccumulatorFinder extends ASTVisitor {

	private boolean continueLoopSearch = true;
	private boolean searchBlocks = true;
	private boolean stillSafe = true;
	private VariableDeclarationFragment candidateFragment;
	private Block searchBlock;
	private EnhancedForStatement targetLoop;
	private SimpleName targetName;
	final EnhancedForStreamRewriter owner;

	public EmptyAccumulatorFinder(EnhancedForStreamRewriter owner, Block block, EnhancedForStatement loop,
			SimpleName accumulatorName) {
		this.owner = owner;
		this.searchBlock = block;
		this.targetLoop = loop;
		this.targetName = accumulatorName;
	}

	@Override
	public boolean preVisit2(ASTNode node) {
		return stillSafe;
	}

	@Override
	public boolean visit(SimpleName node) {

		if (node.getIdentifier()
				.equals(targetName.getIdentifier())) {

			if (VariableDeclarationFragment.NAME_PROPERTY == node.getLocationInParent()) {
				return true;
			}

			IBinding resolveBinding = node.resolveBinding();
			StructuralPropertyDescriptor locationInParent = node.getLocationInParent();

			// Names selected as this.s or obj.s belong to fields, not to the local, so they are
			// ignored; any other use of a variable with this name clears the candidate and stops
			// the walk.
			if (resolveBinding != null && (IBinding.VARIABLE == resolveBinding.getKind()) &&
					FieldAccess.NAME_PROPERTY != locationInParent && QualifiedName.NAME_PROPERTY != locationInParent) {
				stillSafe = false;
				candidateFragment = null;
			}
		}
		return true;
	}

	@Override
	public boolean visit(VariableDeclarationFragment node) {

		if (node.getName()
				.getIdentifier()
				.equals(targetName.getIdentifier())) {
			Expression initializer = node.getInitializer();
			/* find empty as initialization, outside of loop */
			if (initializer != null && ASTNode.STRING_LITERAL == initializer.getNodeType()) {
				if (StringUtils.isEmpty(((StringLiteral)initializer).getLiteralValue())) {
					candidateFragment = node;
					searchBlocks = false;
				} else {
					stillSafe = false;
				}
			}
		}

		return true;
	}

	@Override
	public boolean visit(EnhancedForStatement node) {

		// Reaching the target loop keeps the candidate and ends the walk without entering the loop
		// body, where the accumulator statement lives.
		if (targetLoop == node) {
			continueLoopSearch = false;
			stillSafe = false;
		}
		return continueLoopSearch;
	}

	@Override
	public boolean visit(Block node) {

		// Until the declaration is found, only the search block itself is entered, so a
		// declaration in a nested block is never picked; after that, nested blocks are entered so
		// that uses before the loop are caught.
		if (searchBlock != node && searchBlocks) {
			return false;
		}
		return true;
	}

	public VariableDeclarationFragment getFoundFragment() {
		return candidateFragment;
	}

}
