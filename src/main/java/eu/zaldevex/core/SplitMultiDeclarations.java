/*
 * Splits a field or local declaration that has several fragments into one declaration per
 * fragment, kept in source order. The first fragment stays in the original declaration, and every
 * later one is moved into a copy of the declaration. insertSplitDeclarations places the copies
 * right after the original. For int a = 1, b, c = 3; the result is int a = 1; int b; int c = 3;.
 * For locals, comments inside the statement that belong to no fragment are also saved before it,
 * and locals typed var are skipped.
 */
package eu.zaldevex.core;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ChildListPropertyDescriptor;
import org.eclipse.jdt.core.dom.Comment;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.StructuralPropertyDescriptor;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.VariableDeclarationStatement;
import org.eclipse.jdt.core.dom.rewrite.ListRewrite;

/**
 * Splits local and field multi declarations.
 *
 */
public class SplitMultiDeclarations extends eu.zaldevex.rules.api.AbstractASTRuleVisitor implements NodeListener {

	@Override
	public boolean visit(FieldDeclaration node) {
		List<VariableDeclarationFragment> fragments = eu.zaldevex.rules.api.NodeUtils.convertToTypedList(node.fragments(), VariableDeclarationFragment.class);

		if (fragments.size() > 1) {
			List<FieldDeclaration> newDeclarations = fragments.stream()
				.skip(1)
				.map(fragment -> {
					// Copying the whole declaration keeps its modifiers, annotations, type and any
					// Javadoc on every new declaration.
					FieldDeclaration copiedDeclaration = (FieldDeclaration) ASTNode
						.copySubtree(astRewrite.getAST(), node);
					VariableDeclarationFragment moveFragment = (VariableDeclarationFragment) astRewrite
						.createMoveTarget(fragment);
					// The copy is a new node outside the tree, so its fragments can be cleared
					// directly, while the moved fragment has to go through the list rewrite.
					copiedDeclaration.fragments()
						.clear();
					astRewrite.getListRewrite(copiedDeclaration, FieldDeclaration.FRAGMENTS_PROPERTY)
						.insertLast(moveFragment, null);
					return copiedDeclaration;
				})
				.collect(Collectors.toList());

			insertSplitDeclarations(node, newDeclarations);
		}

		return true;
	}

	@Override
	public boolean visit(VariableDeclarationStatement node) {
		List<VariableDeclarationFragment> fragments = eu.zaldevex.rules.api.NodeUtils.convertToTypedList(node.fragments(), VariableDeclarationFragment.class);


		if (isIgnoredType(node.getType())) {
			return true;
		}

		if (fragments.size() > 1) {
			List<VariableDeclarationStatement> newDeclarations = fragments.stream()
				.skip(1)
				.map(fragment -> {

					VariableDeclarationStatement copiedDeclaration = (VariableDeclarationStatement) ASTNode
						.copySubtree(astRewrite.getAST(), node);
					VariableDeclarationFragment moveFragment = (VariableDeclarationFragment) astRewrite
						.createMoveTarget(fragment);
					copiedDeclaration.fragments()
						.clear();
					astRewrite.getListRewrite(copiedDeclaration, VariableDeclarationStatement.FRAGMENTS_PROPERTY)
						.insertLast(moveFragment, null);
					return copiedDeclaration;
				})
				.collect(Collectors.toList());

			insertSplitDeclarations(node, newDeclarations);
			// Comments inside the statement that belong to none of its fragments are saved before
			// the statement, so the split does not drop them.
			List<Comment> unrelatedComments = getUnrelatedComments(node, fragments);
			getCommentRewriter().saveBeforeStatement(node, unrelatedComments);
		}
		return true;
	}

	private List<Comment> getUnrelatedComments(VariableDeclarationStatement node,
			List<VariableDeclarationFragment> fragments) {
		eu.zaldevex.rules.api.CommentRewriter commentRewriter = getCommentRewriter();
		// The related comments of every fragment, the first included, are gathered, so only
		// comments outside all fragments count as unrelated.
		List<Comment> fragmentComments = fragments.stream()
			.flatMap(fragment -> commentRewriter.findRelatedComments(fragment)
				.stream())
			.collect(Collectors.toList());

		return commentRewriter.findInternalComments(node)
			.stream()
			.filter(comment -> !fragmentComments.contains(comment))
			.collect(Collectors.toList());
	}

	private void insertSplitDeclarations(ASTNode node, List<? extends ASTNode> newDeclarations) {
		StructuralPropertyDescriptor locationInParent = node.getLocationInParent();
		// A declaration held by a single-child property has no list to take siblings, so nothing
		// is inserted and no change is reported.
		if (locationInParent instanceof ChildListPropertyDescriptor) {
			ListRewrite listRewrite = astRewrite.getListRewrite(node.getParent(),
					(ChildListPropertyDescriptor) locationInParent);

			// Each insertAfter puts its node directly after the original, so inserting in reverse
			// keeps source order: for [b, c], c goes after a first, then b goes between a and c.
			Collections.reverse(newDeclarations);
			newDeclarations.forEach(newdecl -> {
				listRewrite.insertAfter(newdecl, node, null);
			});

			// Reported once per split declaration, however many copies it produced.
			onRewrite();
			onNode(node);
		}
	}

	/**
	 * Locals typed {@code var} are left as they are.
	 */
	private boolean isIgnoredType(Type type) {
		return type.isVar();
	}
}
