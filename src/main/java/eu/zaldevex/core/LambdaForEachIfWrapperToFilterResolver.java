/*
 * Reports method invocations that the inherited filter rule matches, and previews a replacement
 * filter call for the matched lambda argument. visit checks that the call has an argument and that
 * the injected filter accepts the first one before the base visit runs. onInvocationWithVariable
 * builds a detached filter invocation: its lambda takes the matched variable as parameter and the
 * matched expression as body. It reports that text as the preview over the original argument's
 * range.
 */
package eu.zaldevex.core;

import java.util.List;
import java.util.function.Predicate;

import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.LambdaExpression;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.VariableDeclaration;

import eu.zaldevex.rules.api.NodeUtils;
import eu.zaldevex.rules.api.ReportBuilder;
import eu.zaldevex.rules.api.Resolvable;
import eu.zaldevex.rules.api.RuleDescriptor;

public class LambdaForEachIfWrapperToFilterResolver extends ForEachFilterRule implements Resolvable {

	public static final String RESOLVER_ID = "LambdaForEachIfWrapperToFilterResolver"; //$NON-NLS-1$
	private Predicate<ASTNode> filter;
	private RuleDescriptor rule;

	public LambdaForEachIfWrapperToFilterResolver(Predicate<ASTNode> filter) {
		this.filter = filter;
		this.rule = RuleDescriptorFactory.findByRuleId("LambdaForEachIfWrapperToFilter"); //$NON-NLS-1$
	}

	@Override
	public RuleDescriptor getRuleDescriptor() {
		return this.rule;
	}

	@Override
	public boolean visit(MethodInvocation methodInvocation) {
		List<Expression> methodArguments = NodeUtils.convertToTypedList(methodInvocation.arguments(), Expression.class);
		if (methodArguments.isEmpty()) {
			/*
			 * Here we are matching the case array.forEach(), which would cause
			 * an IndexOutOfBoundsException in the next lines.
			 */
			return true;
		}

		// The filter is applied to the first argument rather than to the invocation. A rejected
		// argument skips the base visit but still lets nested invocations be visited.
		Expression lambdaExpression = methodArguments.get(0);
		if (!filter.test(lambdaExpression)) {
			return true;
		}

		return super.visit(methodInvocation);
	}

	@Override
	public void onInvocationWithVariable(MethodInvocation methodInvocation,
			Expression expression,
			VariableDeclaration variableDeclaration) {

		int weight = this.rule.getWeight();
		int offset;
		int length;
		List<Expression> methodArguments = NodeUtils.convertToTypedList(methodInvocation.arguments(), Expression.class);
		// The marker covers only this first argument, not the whole call. The cast below requires
		// the argument to be a LambdaExpression.
		Expression tobeReplaced = methodArguments.get(0);
		offset = tobeReplaced.getStartPosition();
		length = tobeReplaced.getLength();
		CompilationUnit astRoot = getCompilationUnit();
		int line = astRoot.getLineNumber(tobeReplaced.getStartPosition());
		IJavaElement javaElement = astRoot.getJavaElement();

		// Every new node comes from the invocation's own AST, because copySubtree targets that AST
		// and JDT setters reject nodes belonging to a different AST.
		AST ast = methodInvocation.getAST();

		MethodInvocation filterMethodInvocation = ast.newMethodInvocation();
		SimpleName filterMethodName = ast.newSimpleName("filter"); //$NON-NLS-1$
		filterMethodInvocation.setName(filterMethodName);

		LambdaExpression replacement = ast.newLambdaExpression();
		// Copying the parenthesis flag keeps the preview in the source's style: a lambda written
		// (s) -> stays parenthesised, and s -> stays bare.
		replacement.setParentheses(((LambdaExpression) tobeReplaced).hasParentheses());

		// The expression and declaration are copied rather than moved, because a JDT node that
		// already has a parent cannot be added elsewhere. The originals stay in the source tree
		// untouched.
		ASTNode body = ASTNode.copySubtree(ast, expression);
		replacement.setBody(body);

		@SuppressWarnings("unchecked")
		List<VariableDeclaration> parameters = replacement.parameters();
		VariableDeclaration variable = (VariableDeclaration) ASTNode.copySubtree(ast, variableDeclaration);
		parameters.add(variable);

		@SuppressWarnings("unchecked")
		List<Expression> filterArguments = filterMethodInvocation.arguments();
		filterArguments.add(replacement);

		// The filter invocation has no receiver and is never attached to the compilation unit; it
		// exists only to produce this text. For parameter s and expression s.isEmpty(), it reads
		// roughly as filter(s -> s.isEmpty()).
		String replacementString = filterMethodInvocation.toString();

		// Unlike the other resolvers' markers, this code preview is the generated filter text
		// rather than the rule description.
		addMarkerEvent(new ReportBuilder()
				.withResolverName(RESOLVER_ID)
				.withName(this.rule.getName())
				.withMessage(this.rule.getDescription())
				.withJavaElement(javaElement)
				.withHighlightLength(0)
				.withOffset(offset)
				.withCodePreview(replacementString)
				.withLength(length)
				.withWeight(weight)
				.withLineNumber(line)
				.build());

	}

}
