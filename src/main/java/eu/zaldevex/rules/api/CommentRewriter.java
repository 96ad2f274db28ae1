package eu.zaldevex.rules.api;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.ChildListPropertyDescriptor;
import org.eclipse.jdt.core.dom.Comment;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.Statement;
import org.eclipse.jdt.core.dom.StructuralPropertyDescriptor;
import org.eclipse.jdt.core.dom.rewrite.ASTRewrite;

/**
 * Keeps the comments of nodes that a rewrite removes or replaces: finds them in
 * the unit's comment list and writes them as placeholders before a statement
 * that stays. Each comment is saved at most once per unit.
 */
public class CommentRewriter {

	private final ASTRewrite astRewrite;
	private final CompilationUnit unit;
	private final Set<Comment> savedComments = new HashSet<>();
	private String source;

	/**
	 * Creates the comment rewriter of one unit.
	 */
	public CommentRewriter(ASTRewrite astRewrite, CompilationUnit unit) {
		this.astRewrite = astRewrite;
		this.unit = unit;
	}

	/**
	 * @return the comments in the extended range of the node (leading, inner and
	 *         trailing), in source order; empty for null
	 */
	public List<Comment> findRelatedComments(ASTNode node) {
		if (node == null) {
			return new ArrayList<>();
		}
		int start = unit.getExtendedStartPosition(node);
		return findComments(start, start + unit.getExtendedLength(node));
	}

	/**
	 * @return the comments inside the node's own range; empty for null
	 */
	public List<Comment> findInternalComments(ASTNode node) {
		if (node == null) {
			return new ArrayList<>();
		}
		return findComments(node.getStartPosition(), node.getStartPosition() + node.getLength());
	}

	/**
	 * @return the comments of the block up to its last statement that belong to
	 *         none of its statements
	 */
	public List<Comment> findInnerBlockComments(Block block) {
		List<Comment> comments = findComments(block.getStartPosition(), getStatementsEnd(block));
		for (Object statement : block.statements()) {
			comments.removeAll(findRelatedComments((ASTNode) statement));
		}
		return comments;
	}

	/**
	 * @return the comments after the block's last statement, before its closing
	 *         brace
	 */
	public List<Comment> findBlockEndComments(Block block) {
		return findComments(getStatementsEnd(block), block.getStartPosition() + block.getLength());
	}

	/**
	 * @return the comments the unit maps to the node as leading ones
	 */
	public List<Comment> getLeadingComments(ASTNode node) {
		int index = unit.firstLeadingCommentIndex(node);
		if (index == -1) {
			return new ArrayList<>();
		}
		return findComments(getCommentList().get(index)
			.getStartPosition(), node.getStartPosition());
	}

	/**
	 * @return the comments the unit maps to the node as trailing ones
	 */
	public List<Comment> getTrailingComments(ASTNode node) {
		int index = unit.lastTrailingCommentIndex(node);
		if (index == -1) {
			return new ArrayList<>();
		}
		Comment last = getCommentList().get(index);
		return findComments(node.getStartPosition() + node.getLength(),
				last.getStartPosition() + last.getLength());
	}

	/**
	 * @return true when this rewriter has already saved the comment
	 */
	public boolean isRewritten(Comment comment, ASTNode node) {
		return savedComments.contains(comment);
	}

	/**
	 * Inserts each comment not saved yet, in source order, as a placeholder
	 * before the statement, or before its nearest ancestor that stands in a
	 * statement list.
	 */
	public void saveBeforeStatement(Statement statement, List<? extends ASTNode> comments) {
		List<ASTNode> toSave = new ArrayList<>(comments);
		toSave.removeAll(savedComments);
		if (toSave.isEmpty()) {
			return;
		}
		ASTNode anchor = statement;
		while (anchor != null && !isInStatementList(anchor)) {
			anchor = anchor.getParent();
		}
		if (anchor == null) {
			return;
		}
		toSave.sort(Comparator.comparingInt(ASTNode::getStartPosition));
		for (ASTNode comment : toSave) {
			String text = getSource().substring(comment.getStartPosition(),
					comment.getStartPosition() + comment.getLength());
			ASTNode placeholder = astRewrite.createStringPlaceholder(text, ASTNode.EMPTY_STATEMENT);
			astRewrite.getListRewrite(anchor.getParent(), (ChildListPropertyDescriptor) anchor.getLocationInParent())
				.insertBefore(placeholder, anchor, null);
			savedComments.add((Comment) comment);
		}
	}

	/**
	 * Saves the related comments of the node before the node itself when it is a
	 * statement, else before its enclosing statement.
	 */
	public void saveRelatedComments(ASTNode node) {
		ASTNode statement = node;
		while (statement != null && !(statement instanceof Statement)) {
			statement = statement.getParent();
		}
		saveBeforeStatement((Statement) statement, findRelatedComments(node));
	}

	/**
	 * Saves the related comments of {@code from} before {@code target}.
	 */
	public void moveComments(ASTNode from, Statement target) {
		saveBeforeStatement(target, findRelatedComments(from));
	}

	private List<Comment> findComments(int start, int end) {
		List<Comment> result = new ArrayList<>();
		for (Comment comment : getCommentList()) {
			if (comment.getStartPosition() >= start && comment.getStartPosition() + comment.getLength() <= end) {
				result.add(comment);
			}
		}
		return result;
	}

	private int getStatementsEnd(Block block) {
		List<?> statements = block.statements();
		if (statements.isEmpty()) {
			return block.getStartPosition() + 1;
		}
		ASTNode last = (ASTNode) statements.get(statements.size() - 1);
		return unit.getExtendedStartPosition(last) + unit.getExtendedLength(last);
	}

	@SuppressWarnings("unchecked")
	private List<Comment> getCommentList() {
		return unit.getCommentList();
	}

	private static boolean isInStatementList(ASTNode node) {
		StructuralPropertyDescriptor location = node.getLocationInParent();
		return node instanceof Statement && location != null && location.isChildListProperty();
	}

	private String getSource() {
		if (source == null) {
			try {
				source = unit.getTypeRoot()
					.getSource();
			} catch (JavaModelException e) {
				throw new IllegalStateException(e);
			}
		}
		return source;
	}
}
