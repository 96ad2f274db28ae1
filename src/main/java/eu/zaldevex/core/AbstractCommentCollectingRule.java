package eu.zaldevex.core;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.Comment;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.QualifiedName;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.Statement;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.VariableDeclarationStatement;

import eu.zaldevex.rules.api.AbstractASTRuleVisitor;
import eu.zaldevex.rules.api.AnnotationMatcher;
import eu.zaldevex.rules.api.AstNodeFactory;
import eu.zaldevex.rules.api.NodeUtils;
import eu.zaldevex.rules.api.SimpleNameCollector;

/**
 * Base of the rule that turns iterator and index driven loops into enhanced for loops. The
 * subclass picks the kind of loop; this class analyses it, records it and, on
 * {@link #applyReplacement(Statement, Statement)}, rewrites it and keeps the comments of
 * {@link #collectComments(Statement)}.
 */
public abstract class AbstractCommentCollectingRule extends AbstractASTRuleVisitor {

	/**
	 * Each convertible loop and the visitor that proved it.
	 */
	protected Map<Statement, ASTVisitor> candidateLoops;

	/**
	 * Each convertible loop and the name chosen for a new loop variable.
	 */
	protected Map<Statement, String> loopReplacements;

	/**
	 * The type whose variable drives an iterator loop.
	 */
	protected String iteratorTypeName = Iterator.class.getName();

	private final Map<Statement, SimpleName> iteratedNames = new HashMap<>();
	private final Map<String, Integer> usedNames = new HashMap<>();

	/**
	 * @return true for a loop that is already recorded
	 */
	protected boolean isExcludedLoop(Statement loop) {
		return candidateLoops.containsKey(loop) || loopReplacements.containsKey(loop);
	}

	/**
	 * Records the loop when its iterator is only used through hasNext() in the
	 * condition and a single next() in the body.
	 */
	protected void analyzeIteratorLoop(Statement loop, SimpleName iteratorName) {
		IteratorLoopVisitor visitor = new IteratorLoopVisitor(iteratorName, loop);
		visitor.setASTRewrite(astRewrite);
		Block scope = NodeUtils.getSpecificAncestor(loop, Block.class);
		if (scope == null) {
			return;
		}
		scope.accept(visitor);
		if (visitor.isReadyToRewrite()) {
			candidateLoops.put(loop, visitor);
			loopReplacements.put(loop, createFreshName(loop, visitor.getIterableName()
				.toString()));
		}
	}

	/**
	 * Records the loop when the index bounded by {@code list.size()} or
	 * {@code array.length} only reads the elements in order.
	 */
	protected <T extends Statement> void analyzeIndexedLoop(T loop, Statement body, Expression bound,
			SimpleName indexName, WhileVisitorFactory<T> factory) {
		Expression iterated = null;
		if (bound instanceof MethodInvocation && "size".equals(((MethodInvocation) bound).getName() //$NON-NLS-1$
			.getIdentifier()) && ((MethodInvocation) bound).arguments()
				.isEmpty()) {
			iterated = ((MethodInvocation) bound).getExpression();
			ITypeBinding type = iterated == null ? null : iterated.resolveTypeBinding();
			if (type == null || type.getTypeArguments().length != 1
					|| !AnnotationMatcher.matchesAnyType(type, Collections.singletonList(List.class.getName()))) {
				return;
			}
		} else if (bound instanceof QualifiedName && "length".equals(((QualifiedName) bound).getName() //$NON-NLS-1$
			.getIdentifier())) {
			iterated = ((QualifiedName) bound).getQualifier();
			ITypeBinding type = iterated.resolveTypeBinding();
			if (type == null || !type.isArray()) {
				return;
			}
		}
		if (!(iterated instanceof SimpleName) || !(loop.getParent() instanceof Block)) {
			return;
		}
		SimpleName arrayName = (SimpleName) iterated;
		AbstractVariableUsageVisitor visitor = factory.create(indexName, arrayName, loop, (Block) loop.getParent());
		loop.getParent()
			.accept(visitor);
		if (visitor.isConvertible()) {
			candidateLoops.put(loop, visitor);
			iteratedNames.put(loop, arrayName);
			loopReplacements.put(loop, createFreshName(loop, arrayName.getIdentifier()));
		}
	}

	/**
	 * Replaces a recorded loop by an enhanced for loop over the body, then saves
	 * the comments of {@link #collectComments(Statement)} before it.
	 */
	protected void applyReplacement(Statement loop, Statement body) {
		ASTVisitor visitor = candidateLoops.get(loop);
		if (visitor == null) {
			return;
		}
		if (visitor instanceof IteratorLoopVisitor) {
			((IteratorLoopVisitor) visitor).rewriteToEnhancedFor(loop, body, usedNames, loopReplacements.get(loop));
		} else {
			AbstractVariableUsageVisitor indexVisitor = (AbstractVariableUsageVisitor) visitor;
			AST ast = loop.getAST();
			SimpleName iterated = iteratedNames.get(loop);
			VariableDeclarationFragment initialized = indexVisitor.getInitializedFragment();
			String name;
			Type type;
			if (initialized != null && initialized.getParent() instanceof VariableDeclarationStatement) {
				name = initialized.getName()
					.getIdentifier();
				type = (Type) astRewrite.createCopyTarget(((VariableDeclarationStatement) initialized.getParent())
					.getType());
				remove(initialized);
			} else {
				name = loopReplacements.get(loop);
				ITypeBinding iteratedType = iterated.resolveTypeBinding();
				ITypeBinding elementType = iteratedType.isArray() ? iteratedType.getComponentType()
						: iteratedType.getTypeArguments()[0];
				type = (Type) astRewrite.createStringPlaceholder(elementType.getName(), ASTNode.SIMPLE_TYPE);
			}
			indexVisitor.getWriteNodes()
				.forEach(node -> astRewrite.replace(node, ast.newSimpleName(name), null));
			indexVisitor.getReadNodes()
				.forEach(this::remove);
			astRewrite.replace(loop,
					AstNodeFactory.createEnhancedForStatement(ast, (Statement) astRewrite.createMoveTarget(body),
							(Expression) astRewrite.createCopyTarget(iterated),
							AstNodeFactory.createSingleVariableDeclaration(ast, ast.newSimpleName(name), type)),
					null);
		}
		getCommentRewriter().saveBeforeStatement(loop, collectComments(loop));
		onRewrite();
	}

	/**
	 * @return the comments of the loop that the rewrite would drop
	 */
	protected abstract List<Comment> collectComments(Statement loop);

	/**
	 * Removes the node; a fragment together with its statement when it is the
	 * only one.
	 */
	private void remove(ASTNode node) {
		ASTNode parent = node.getParent();
		if (node instanceof VariableDeclarationFragment && parent instanceof VariableDeclarationStatement
				&& ((VariableDeclarationStatement) parent).fragments()
					.size() == 1) {
			astRewrite.remove(parent, null);
		} else {
			astRewrite.remove(node, null);
		}
	}

	/**
	 * @return a name for a new loop variable over the iterable ({@code names}
	 *         gives {@code name}) that the enclosing scope and earlier loops do
	 *         not use
	 */
	private String createFreshName(Statement loop, String iterableName) {
		String baseName = iterableName.length() > 1 && iterableName.endsWith("s") //$NON-NLS-1$
				? iterableName.substring(0, iterableName.length() - 1)
				: iterableName + "Element"; //$NON-NLS-1$
		SimpleNameCollector collector = new SimpleNameCollector();
		NodeUtils.getEnclosingScope(loop)
			.accept(collector);
		Set<String> usedIdentifiers = collector.getSimpleNames()
			.stream()
			.map(SimpleName::getIdentifier)
			.collect(Collectors.toSet());
		usedIdentifiers.addAll(loopReplacements.values());
		String name = baseName;
		for (int i = 2; usedIdentifiers.contains(name); i++) {
			name = baseName + i;
		}
		return name;
	}
}
