/*
 * Reports anonymous class instance creations as lambda candidates. The filter is checked on the
 * anonymous body's parent, and visits go to the superclass only when the filter accepts it.
 * visitClassInstanceCreation turns the given parameters and body into a detached LambdaExpression.
 * It then reports a marker that spans the original creation and uses the lambda text as the
 * preview.
 */
package eu.zaldevex.core;

import eu.zaldevex.i18n.Messages;

import java.util.List;
import java.util.function.Predicate;

import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.AnonymousClassDeclaration;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.LambdaExpression;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;

import eu.zaldevex.rules.api.ReportBuilder;
import eu.zaldevex.rules.api.Resolvable;
import eu.zaldevex.rules.api.RuleDescriptor;

/**
 * Class with the sole purpose to delegate the calls of
 * {@link AbstractClassInstanceResolver#visit(AnonymousClassDeclaration)} to the
 * superclass when the parent of the node passed fits with nodes to be analyzed
 * by the rule
 */
public class FunctionalInterfaceResolver extends AbstractClassInstanceResolver implements Resolvable {

	/**
	 * Resolver name written into every report this class builds.
	 */
	public static final String RESOLVER_NAME = "FunctionalInterfaceResolver"; //$NON-NLS-1$

	private Predicate<ASTNode> filter;

	/**
	 * Descriptor looked up once in the constructor; it supplies the weight for each report.
	 */
	private RuleDescriptor rule;

	public FunctionalInterfaceResolver(Predicate<ASTNode> filter) {
		this.filter = filter;
		this.rule = RuleDescriptorFactory.findByRuleId("FunctionalInterface"); //$NON-NLS-1$
	}

	@Override
	public RuleDescriptor getRuleDescriptor() {
		return rule;
	}

	@Override
	public boolean visit(AnonymousClassDeclaration node) {
		// In JDT, an AnonymousClassDeclaration's parent is the node that owns it, such as the
		// ClassInstanceCreation, so the filter matches on that node and not on the body.
		if (filter.test(node.getParent())) {
			return super.visit(node);
		}
		// Returning true when the filter rejects the node keeps traversal going into the body, so
		// nested anonymous classes are still visited.
		return true;
	}

	@Override
	public void visitClassInstanceCreation(ClassInstanceCreation node, List<SingleVariableDeclaration> params,
			Block body) {

		// The lambda exists only to produce preview text and its length; it is never inserted into
		// the compilation unit.
		LambdaExpression lambda = toLambda(params, body);

		int replacementLength = lambda.toString()
			.length();
		int severity = rule.getWeight();
		// The marker covers the whole original creation expression, from its start offset over its
		// full source length.
		int offset = node.getStartPosition();
		int originalLength = node.getLength();
		CompilationUnit cu = getCompilationUnit();
		int lineNumber = cu.getLineNumber(node.getStartPosition());
		IJavaElement element = cu.getJavaElement();

		addMarkerEvent(new ReportBuilder().withResolverName(RESOLVER_NAME)
			.withName(Messages.FunctionalInterfaceResolver_name)
			.withMessage(Messages.FunctionalInterfaceResolver_message)
			.withJavaElement(element)
			.withHighlightLength(replacementLength)
			.withOffset(offset)
			.withCodePreview(lambda.toString())
			.withLength(originalLength)
			.withWeight(severity)
			.withLineNumber(lineNumber)
			.build());
	}

	/**
	 * copySubtree is needed because a JDT node can have only one parent; the copies are owned by
	 * the body's AST and leave the originals in place.
	 */
	private LambdaExpression toLambda(List<SingleVariableDeclaration> params, Block body) {

		AST ast = body.getAST();

		LambdaExpression lambda = ast.newLambdaExpression();

		// With null params the lambda keeps an empty parameter list, so only the body is copied.
		if (params != null) {
			List<SingleVariableDeclaration> parameters = lambda.parameters();
			for (SingleVariableDeclaration param : params) {
				parameters.add((SingleVariableDeclaration) ASTNode.copySubtree(ast, param));
			}
		}

		lambda.setBody((Block) ASTNode.copySubtree(ast, body));
		return lambda;
	}
}
