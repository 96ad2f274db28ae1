/*
 * Replaces a stream `collect` call whose collector is `Collectors.toUnmodifiableList()` or
 * `Collectors.toList()` with a call to `toList()` on the same stream. The visitor starts at the
 * `Collectors` invocation and climbs to the enclosing `Stream.collect` call through
 * `findCollectCall`. For `toUnmodifiableList` it rewrites at once. For `toList` it first asks
 * `isSafeToReplace` whether the collected result is only used in ways judged non-modifying. That
 * analysis consults `NON_MODIFYING_METHODS`, `UnmodifiableCallChecker` and a `NameUsageFinder`
 * scan of the scope that declares the receiving variable.
 */
package eu.zaldevex.core;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collector;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.EnhancedForStatement;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.VariableDeclarationStatement;

import eu.zaldevex.rules.api.AbstractASTRuleVisitor;
import eu.zaldevex.rules.api.AnnotationMatcher;
import eu.zaldevex.rules.api.NameUsageFinder;

/**
 * Rewrites
 * 
 * <pre>
 * {@code
 * ...stream()
 * 		.collect(Collectors.toUnmodifiableList())
 * 		       or
 * ...stream()
 * 		.collect(Collectors.toList());
 * /++ the result is not modified ++/ 
 * }
 * </pre>
 * 
 * into
 * 
 * <pre>
 * {@code
 * ...stream()
 * 		.toList();
 * }
 * </pre>
 */
public class CollectToListRewriter extends AbstractASTRuleVisitor implements MethodInvocationHandler2 {

	private static final String TO_LIST_NAME = "toList"; //$NON-NLS-1$

	private static final String TO_UNMODIFIABLE_LIST_NAME = "toUnmodifiableList"; //$NON-NLS-1$

	/**
	 * Methods that may be called on the collected list without blocking the rewrite. They are
	 * matched by identifier only, so any overload with one of these names passes whatever its
	 * parameter types.
	 */
	private static final List<String> NON_MODIFYING_METHODS = Collections.unmodifiableList(Arrays.asList(
			"hashCode", //$NON-NLS-1$
			"equals", //$NON-NLS-1$
			"toString", //$NON-NLS-1$
			"notify", //$NON-NLS-1$
			"notifyAll", //$NON-NLS-1$
			"wait", //$NON-NLS-1$
			"forEach", //$NON-NLS-1$
			"size", //$NON-NLS-1$
			"isEmpty", //$NON-NLS-1$
			"contains", //$NON-NLS-1$
			"toArray", //$NON-NLS-1$
			"containsAll", //$NON-NLS-1$
			"stream", //$NON-NLS-1$
			"parallelStream", //$NON-NLS-1$
			"indexOf", //$NON-NLS-1$
			"lastIndexOf", //$NON-NLS-1$
			"get")); //$NON-NLS-1$

	private static final MethodMatcher COLLECT_TO_UNMODIFIABLE_LIST = new MethodMatcher(Collectors.class,
			TO_UNMODIFIABLE_LIST_NAME);

	private static final MethodMatcher COLLECT_TO_LIST = new MethodMatcher(Collectors.class, TO_LIST_NAME);

	/**
	 * Built from `Stream`, the name `collect` and `Collector`; `findCollectCall` uses it to
	 * confirm that the parent invocation is the stream's `collect`.
	 */
	private static final MethodMatcher STREAM_COLLECT = new MethodMatcher(Stream.class, "collect", Collector.class); //$NON-NLS-1$

	/**
	 * Uses `getMethodDeclaration()` so that parameter types come from the generic declaration
	 * rather than from the instantiated binding of the call site.
	 */
	private static final Function<IMethodBinding, ITypeBinding[]> PARAMETER_TYPES_OF = (
			IMethodBinding methodBinding) -> methodBinding.getMethodDeclaration()
				.getParameterTypes();

	@Override
	public boolean visit(MethodInvocation node) {
		// `toUnmodifiableList` already yields an unmodifiable list, as `Stream.toList()` does, so
		// no usage check is needed here.
		if (COLLECT_TO_UNMODIFIABLE_LIST.matchesInvocation(node, PARAMETER_TYPES_OF)) {
			findCollectCall(node)
				.ifPresent(this::replaceWithToList);
		} else if (COLLECT_TO_LIST.matchesInvocation(node, PARAMETER_TYPES_OF)) {
			// `Collectors.toList()` returns a modifiable list, so the rewrite happens only when
			// `isSafeToReplace` accepts how the result is used.
			findCollectCall(node)
				.filter(this::isSafeToReplace)
				.ifPresent(this::replaceWithToList);
		}

		// Returns true in every case so nested invocations are still visited.
		return true;
	}

	/**
	 * For example, `names.stream().collect(Collectors.toList())` becomes
	 * `names.stream().toList()`; the receiver of `collect` becomes the receiver of `toList`.
	 */
	private void replaceWithToList(MethodInvocation collect) {
		AST ast = astRewrite.getAST();
		MethodInvocation toList = ast.newMethodInvocation();
		toList.setName(ast.newSimpleName(TO_LIST_NAME));
		Expression stream = collect.getExpression();
		// A `collect` call without a receiver produces an unqualified `toList()` call.
		if (stream != null) {
			toList.setExpression((Expression) astRewrite.createCopyTarget(stream));
		}
		astRewrite.replace(collect, toList, null);
		visitMethodInvocation(collect);
		onRewrite();
	}

	private Optional<MethodInvocation> findCollectCall(MethodInvocation node) {
		// The `Collectors` call must be a direct argument of its parent. The cast below is valid
		// because `ARGUMENTS_PROPERTY` belongs to `MethodInvocation`.
		if (node.getLocationInParent() != MethodInvocation.ARGUMENTS_PROPERTY) {
			return Optional.empty();
		}

		MethodInvocation collect = (MethodInvocation) node.getParent();
		if (STREAM_COLLECT.matchesInvocation(collect, PARAMETER_TYPES_OF)) {
			return Optional.of(collect);
		}

		return Optional.empty();
	}

	/**
	 * Decides by where `collect` sits: an argument of another call, the initializer of a local,
	 * the right side of an assignment to a simple name, the receiver of a call, or the expression
	 * of an enhanced for loop. Any other location returns false.
	 */
	private boolean isSafeToReplace(MethodInvocation collect) {
		if (collect.getLocationInParent() == MethodInvocation.ARGUMENTS_PROPERTY) {
			return UnmodifiableCallChecker.isSafeCollectionCall((MethodInvocation) collect.getParent());
		}
		if (collect.getLocationInParent() == VariableDeclarationFragment.INITIALIZER_PROPERTY) {
			VariableDeclarationFragment declaration = (VariableDeclarationFragment) collect.getParent();
			// Both the type-argument check and the check on every later use must pass. If either
			// fails, control falls through the remaining checks, which cannot match this location,
			// and ends in false.
			if (hasSameTypeArguments(declaration.resolveBinding()
				.getType(), collect)
					&& allUsagesSafe(declaration)) {
				return true;
			}
		}
		if (collect.getLocationInParent() == Assignment.RIGHT_HAND_SIDE_PROPERTY) {
			Assignment assignment = (Assignment) collect.getParent();
			Expression lhs = assignment.getLeftHandSide();
			// Only simple-name targets such as `result = ...` are followed; targets like
			// `this.result` or `array[0]` are rejected.
			if (lhs.getNodeType() == ASTNode.SIMPLE_NAME && hasSameTypeArguments(lhs.resolveTypeBinding(), collect)) {
				SimpleName name = (SimpleName) lhs;
				ASTNode declNode = getCompilationUnit().findDeclaringNode(name.resolveBinding());
				// A parameter's declaring node is not a fragment and is rejected here. A field's
				// fragment reaches `allUsagesSafe`, which rejects it because its parent is not a
				// declaration statement.
				if (declNode != null && declNode.getNodeType() == ASTNode.VARIABLE_DECLARATION_FRAGMENT) {
					return allUsagesSafe((VariableDeclarationFragment) declNode);
				}
			}
		}
		// For example, `...collect(toList()).size()` passes, while `...collect(toList()).add(x)`
		// is rejected.
		if (collect.getLocationInParent() == MethodInvocation.EXPRESSION_PROPERTY) {
			MethodInvocation invocation = (MethodInvocation) collect.getParent();
			return NON_MODIFYING_METHODS.contains(invocation.getName()
				.getIdentifier());
		}
		if (collect.getLocationInParent() == EnhancedForStatement.EXPRESSION_PROPERTY) {
			// usage in an enhanced for loop
			return true;
		}
		return false;
	}

	/**
	 * `collect` can infer a wider type such as `List<Object>` from a `Stream<String>`, while
	 * `toList()` would give `List<String>`, which is not assignable. The target's single type
	 * argument is therefore compared with the stream's type arguments.
	 */
	private boolean hasSameTypeArguments(ITypeBinding targetType, MethodInvocation collect) {
		ITypeBinding[] targetTypeArguments = targetType.getTypeArguments();
		// Raw or non-generic targets with zero type arguments, and targets with several, skip the
		// comparison and are accepted.
		if (targetTypeArguments.length != 1) {
			return true;
		}
		return AnnotationMatcher.sameTypes(targetTypeArguments,
				collect.getExpression()
					.resolveTypeBinding()
					.getTypeArguments());
	}

	private boolean allUsagesSafe(VariableDeclarationFragment declaration) {
		if (declaration.getLocationInParent() != VariableDeclarationStatement.FRAGMENTS_PROPERTY) {
			// only declaration statements are analysed
			return false;
		}
		SimpleName name = declaration.getName();
		// The fragment's parent is the declaration statement, and that statement's parent is the
		// block or other node holding it. Only usages inside that node are collected.
		ASTNode localScope = declaration.getParent()
			.getParent(); // enclosing scope of the declaration
		NameUsageFinder usageFinder = new NameUsageFinder(name);
		localScope.accept(usageFinder);
		// With no usages besides the declaring name, `allMatch` on the empty stream returns true.
		return usageFinder.getUsages()
			.stream()
			.filter(simpleName -> simpleName != name) // exclude declaration itself
			.allMatch(this::isSafeUsage);
	}

	private boolean isSafeUsage(SimpleName usage) {
		if (usage.getLocationInParent() == MethodInvocation.ARGUMENTS_PROPERTY) {
			return UnmodifiableCallChecker.isSafeCollectionCall((MethodInvocation) usage.getParent());
		}
		if (usage.getLocationInParent() == MethodInvocation.EXPRESSION_PROPERTY) {
			MethodInvocation invocation = (MethodInvocation) usage.getParent();
			return NON_MODIFYING_METHODS.contains(invocation.getName()
				.getIdentifier());
		}
		// Reassigning the variable replaces the reference without touching the collected list.
		if (usage.getLocationInParent() == Assignment.LEFT_HAND_SIDE_PROPERTY) {
			// reassignment is allowed
			return true;
		}
		if (usage.getLocationInParent() == EnhancedForStatement.EXPRESSION_PROPERTY) {
			// usage in an enhanced for loop
			return true;
		}

		// don't match any other cases
		return false;
	}

}
