package eu.zaldevex.rules.api;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.rewrite.ASTRewrite;

/**
 * Base of every rule visitor and resolver: holds the {@link ASTRewrite} the
 * changes go into, the visited unit, its {@link CommentRewriter} and the
 * collected marker events.
 */
public abstract class AbstractASTRuleVisitor extends ASTVisitor {

	/**
	 * The rewrite that every change is recorded in.
	 */
	protected ASTRewrite astRewrite;

	/**
	 * The context handed in by the rule that runs this visitor.
	 */
	protected RuleDescriptor context;

	private CompilationUnit compilationUnit;

	private CommentRewriter commentRewriter;

	private final List<RuleResult2> markerEvents = new ArrayList<>();

	/**
	 * @return the rewrite holding the changes of this visitor
	 */
	public ASTRewrite getASTRewrite() {
		return astRewrite;
	}

	/**
	 * Hands in the rewrite to record the changes in; set it before the unit
	 * accepts this visitor.
	 */
	public void setASTRewrite(ASTRewrite astRewrite) {
		this.astRewrite = astRewrite;
	}

	/**
	 * Stores the context of the rule that runs this visitor.
	 */
	public void setContext(RuleDescriptor context) {
		this.context = context;
	}

	/**
	 * Remembers the unit, creates a rewrite when none was handed in for its AST,
	 * and a new {@link CommentRewriter}.
	 */
	@Override
	public boolean visit(CompilationUnit unit) {
		this.compilationUnit = unit;
		if (astRewrite == null || astRewrite.getAST() != unit.getAST()) {
			astRewrite = ASTRewrite.create(unit.getAST());
		}
		commentRewriter = new CommentRewriter(astRewrite, unit);
		return true;
	}

	/**
	 * @return the unit being visited
	 */
	protected CompilationUnit getCompilationUnit() {
		return compilationUnit;
	}

	/**
	 * Called right after each change recorded in {@link #astRewrite}.
	 */
	protected void onRewrite() {
		/* Consume event. */
	}

	/**
	 * @return the comment rewriter of the unit being visited
	 */
	protected CommentRewriter getCommentRewriter() {
		return commentRewriter;
	}

	/**
	 * @return the given qualified type names as a list
	 */
	protected List<String> toTypeNameList(String... qualifiedTypeNames) {
		return Arrays.asList(qualifiedTypeNames);
	}

	/**
	 * Collects a marker event for {@link #getMarkerEvents()}.
	 */
	protected void addMarkerEvent(RuleResult2 event) {
		markerEvents.add(event);
	}

	/**
	 * @return the marker events collected so far
	 */
	public List<RuleResult2> getMarkerEvents() {
		return markerEvents;
	}
}
