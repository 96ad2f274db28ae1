/*
 * Reports lambda expressions that the parent visitor finds replaceable by a method reference, and
 * supplies a preview of that reference. Each of the three report hooks builds one reference form
 * from copied nodes: expression::method, Type::new or Type::method. The printed text of that form
 * gives the highlight length, and the marker spans the original lambda. Marker name and message
 * come from localized messages; the weight comes from the rule descriptor looked up at
 * construction.
 */
package eu.zaldevex.core;

import eu.zaldevex.i18n.Messages;
import eu.zaldevex.rules.api.ReportBuilder;
import eu.zaldevex.rules.api.Resolvable;
import eu.zaldevex.rules.api.RuleDescriptor;

import java.util.function.Predicate;

import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.CreationReference;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ExpressionMethodReference;
import org.eclipse.jdt.core.dom.LambdaExpression;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.TypeMethodReference;

public class LambdaToMethodReferenceResolver extends LambdaToMethodReferenceVisitor implements Resolvable {

	public static final String RESOLVER_NAME = "LambdaToMethodReferenceResolver"; //$NON-NLS-1$
	/**
	 * Predicate that decides which lambdas are analysed.
	 */
	private Predicate<ASTNode> filter;
	private RuleDescriptor rule;

	public LambdaToMethodReferenceResolver(Predicate<ASTNode> filter) {
		this.filter = filter;
		this.rule = RuleDescriptorFactory.findByRuleId("LambdaToMethodReference"); //$NON-NLS-1$
	}

	@Override
	public RuleDescriptor getRuleDescriptor() {
		return rule;
	}

	@Override
	public boolean visit(LambdaExpression node) {
		// When the filter accepts, the inherited visit decides whether children are traversed. A
		// rejected lambda returns false, so lambdas nested in its body are skipped as well.
		if (filter.test(node)) {
			return super.visit(node);
		}
		return false;
	}

	@Override
	public void reportMethodReference(LambdaExpression node, Expression expression, SimpleName methodName) {
		// Example: expression System.out with name println yields System.out::println, whose
		// printed length of 19 becomes the highlight length.
		ExpressionMethodReference rewritedNode = createExpressionMethodReference(expression, methodName);
		
		int replacementLength = rewritedNode.toString().length();
		int severity = rule.getWeight();
		
		// Offset and length cover the whole original lambda, the region the reference would
		// replace. The highlight length describes the shorter replacement text.
		int offset = node.getStartPosition();
		int length = node.getLength();
		CompilationUnit compilationUnit = getCompilationUnit();
		int lineNumber = compilationUnit.getLineNumber(node.getStartPosition());
		IJavaElement element = compilationUnit.getJavaElement();
		
		// All three report forms share the localized name and message, so markers from this
		// resolver read the same whichever reference form is suggested.
		addMarkerEvent(new ReportBuilder()
				.withResolverName(RESOLVER_NAME)
				.withName(Messages.LambdaToMethodReferenceResolver_name)
				.withMessage(Messages.LambdaToMethodReferenceResolver_message).withJavaElement(element)
				.withHighlightLength(replacementLength)
				.withOffset(offset)
				.withCodePreview(rewritedNode.toString())
				.withLength(length)
				.withWeight(severity)
				.withLineNumber(lineNumber)
				.build());
	}

	@Override
	public void reportCreationReference(LambdaExpression node, Type type) {
		// Example: type ArrayList yields ArrayList::new, printed length 14.
		CreationReference rewritedNode = createCreationReference(type);
		
		int replacementLength = rewritedNode.toString().length();
		int severity = rule.getWeight();
		
		int offset = node.getStartPosition();
		int length = node.getLength();
		CompilationUnit compilationUnit = getCompilationUnit();
		int lineNumber = compilationUnit.getLineNumber(node.getStartPosition());
		IJavaElement element = compilationUnit.getJavaElement();
		
		addMarkerEvent(new ReportBuilder()
				.withResolverName(RESOLVER_NAME)
				.withName(Messages.LambdaToMethodReferenceResolver_name)
				.withMessage(Messages.LambdaToMethodReferenceResolver_message).withJavaElement(element)
				.withHighlightLength(replacementLength)
				.withOffset(offset)
				.withCodePreview(rewritedNode.toString())
				.withLength(length)
				.withWeight(severity)
				.withLineNumber(lineNumber)
				.build());
	}

	@Override
	public void reportTypeMethodReference(LambdaExpression node, Type type, SimpleName methodName) {

		// Example: type String with method name valueOf yields String::valueOf, printed length 15.
		TypeMethodReference rewritedNode = createTypeMethodReference(type, methodName);
		
		int replacementLength = rewritedNode.toString().length();
		int severity = rule.getWeight();
		
		int offset = node.getStartPosition();
		int length = node.getLength();
		CompilationUnit compilationUnit = getCompilationUnit();
		int lineNumber = compilationUnit.getLineNumber(node.getStartPosition());
		IJavaElement element = compilationUnit.getJavaElement();
		addMarkerEvent(new ReportBuilder()
				.withResolverName(RESOLVER_NAME)
				.withName(Messages.LambdaToMethodReferenceResolver_name)
				.withMessage(Messages.LambdaToMethodReferenceResolver_message).withJavaElement(element)
				.withHighlightLength(replacementLength)
				.withOffset(offset)
				.withCodePreview(rewritedNode.toString())
				.withLength(length)
				.withWeight(severity)
				.withLineNumber(lineNumber)
				.build());
	}

	/**
	 * Creates the {@link ExpressionMethodReference} replacement for the
	 * lambda expression: expression::method
	 * 
	 * @param expression
	 *            The left hand side of the ExpressionMethodReference
	 * @param methodName
	 *            The right hand side of the ExpressionMethodReference
	 * @return The resulting {@link ExpressionMethodReference}
	 */
	private ExpressionMethodReference createExpressionMethodReference(Expression expression, SimpleName methodName) {
		// The reference is built in the AST that owns the method name. Its parts are copies
		// because the originals already have parents inside the lambda and cannot be attached to a
		// second node.
		AST ast = methodName.getAST();

		ExpressionMethodReference rewritedNode = ast.newExpressionMethodReference();
		// The whole expression subtree is deep-copied, so a qualified receiver such as a.b.c stays
		// intact on the left of ::.
		Expression rewritedExpression = (Expression) ASTNode.copySubtree(ast, expression);
		SimpleName rewritedName = (SimpleName) ASTNode.copySubtree(ast, methodName);

		rewritedNode.setExpression(rewritedExpression);
		rewritedNode.setName(rewritedName);
		return rewritedNode;
	}

	/**
	 * Creates the {@link CreationReference} replacement for the lambda
	 * expression: type::new
	 * 
	 * @param type
	 *            The left hand side of the CreationReference
	 * @return The resulting {@link CreationReference}
	 */
	private CreationReference createCreationReference(Type type) {
		AST ast = type.getAST();
		CreationReference rewritedNode = ast.newCreationReference();
		// The deep copy keeps any qualifiers and type arguments of the original type node.
		Type rewritedType = (Type) ASTNode.copySubtree(ast, type);
		rewritedNode.setType(rewritedType);
		return rewritedNode;
	}

	/**
	 * Creates the {@link TypeMethodReference} replacement for the lambda
	 * expression: Type::method
	 * 
	 * @param type
	 *            The left hand side of the TypeMethodReference
	 * @param methodName
	 *            The right hand side of the TypeMethodReference
	 * @return The resulting {@link TypeMethodReference}
	 */
	private TypeMethodReference createTypeMethodReference(Type type, SimpleName methodName) {

		// The same AST and copy rule apply as in the expression form, but the left side is a Type
		// node, so the preview prints as Type::method.
		AST ast = methodName.getAST();

		TypeMethodReference rewritedNode = ast.newTypeMethodReference();
		Type rewritedType = (Type) ASTNode.copySubtree(ast, type);
		SimpleName rewritedName = (SimpleName) ASTNode.copySubtree(ast, methodName);

		rewritedNode.setType(rewritedType);
		rewritedNode.setName(rewritedName);
		return rewritedNode;
	}
}
