/*
 * Turns a stream collected with Collectors.joining over a Collection of String or CharSequence
 * into a String.join call on the collection itself. visit tests, in order, the collect call, its
 * joining argument, the stream() receiver and the collection's element type, and returns early at
 * the first mismatch. It then builds the join call and passes the original nodes to reportFix.
 */
package eu.zaldevex.core;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.MethodInvocation;

import eu.zaldevex.rules.api.AbstractASTRuleVisitor;
import eu.zaldevex.rules.api.AnnotationMatcher;
import eu.zaldevex.rules.api.NodeUtils;

/**
 * Replaces {@code src.stream().collect(Collectors.joining(d))} on a Collection of Strings by
 * {@code String.join(d, src)} and calls
 * {@link #reportFix(MethodInvocation, Expression, List)}. The visitor of
 * {@link UseStringJoinRule}.
 */
public class AbstractStringJoinVisitor extends AbstractASTRuleVisitor {

	private static final String COLLECTORS = "java.util.stream.Collectors"; //$NON-NLS-1$
	private static final List<String> ELEMENT_TYPES = Arrays.asList(String.class.getName(),
			CharSequence.class.getName());

	/**
	 * Rewrites a matching collect call.
	 *
	 * @return true
	 */
	@Override
	public boolean visit(MethodInvocation node) {
		MethodInvocation joining = NodeUtils.findSingleInvocationArgument(node, MethodInvocation.class)
			.orElse(null);
		// joining with a prefix and suffix takes three arguments and has no String.join
		// counterpart, so more than one argument is rejected.
		if (!"collect".equals(node.getName() //$NON-NLS-1$
			.getIdentifier()) || joining == null || !"joining".equals(joining.getName() //$NON-NLS-1$
				.getIdentifier()) || joining.arguments()
					.size() > 1) {
			return true;
		}
		IMethodBinding joiningBinding = joining.resolveMethodBinding();
		if (joiningBinding == null || !COLLECTORS.equals(joiningBinding.getDeclaringClass()
			.getQualifiedName()) || !(node.getExpression() instanceof MethodInvocation)) {
			return true;
		}
		MethodInvocation stream = (MethodInvocation) node.getExpression();
		Expression collection = stream.getExpression();
		if (!"stream".equals(stream.getName() //$NON-NLS-1$
			.getIdentifier()) || !stream.arguments()
				.isEmpty() || collection == null) {
			return true;
		}
		ITypeBinding collectionType = collection.resolveTypeBinding();
		// The erasure is matched against Collection. A raw type has no type argument and is
		// skipped, as is any element type other than String or CharSequence.
		if (collectionType == null || !AnnotationMatcher.matchesAnyType(collectionType.getErasure(),
				Arrays.asList(Collection.class.getName())) || collectionType.getTypeArguments().length != 1
				|| !AnnotationMatcher.isContentOfTypes(collectionType.getTypeArguments()[0], ELEMENT_TYPES)) {
			return true;
		}
		AST ast = node.getAST();
		MethodInvocation join = ast.newMethodInvocation();
		join.setExpression(ast.newSimpleName("String")); //$NON-NLS-1$
		join.setName(ast.newSimpleName("join")); //$NON-NLS-1$
		List<Expression> joiningArguments = joining.arguments();
		// Collectors.joining() with no delimiter gets an empty string literal as the delimiter.
		// Example: names.stream().collect(Collectors.joining(", ")) becomes String.join(", ",
		// names).
		join.arguments()
			.add(joiningArguments.isEmpty() ? ast.newStringLiteral()
					: astRewrite.createCopyTarget(joiningArguments.get(0)));
		join.arguments()
			.add(astRewrite.createCopyTarget(collection));
		astRewrite.replace(node, join, null);
		onRewrite();
		reportFix(node, collection, joiningArguments);
		return true;
	}

	/**
	 * Called after a collect call was replaced; resolvers override it to report
	 * it.
	 */
	public void reportFix(MethodInvocation node, Expression collectionExpression, List<Expression> joiningArguments) {
		/* Consume event. */
	}
}
