/*
 * Reports constructor calls that can be replaced by valueOf-style conversions, entering through
 * two visits. Method invocations whose first argument passes the predicate, and class instance
 * creations that pass it, are handed to ValueOfConverter. Its findings return through
 * onChainedCall and onCreationAssignment. Each callback builds a detached preview node and records
 * a marker with localized name and message from Messages and weight from the descriptor.
 */
package eu.zaldevex.core;

import eu.zaldevex.i18n.Messages;

import java.util.List;
import java.util.function.Predicate;

import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.SimpleName;

import eu.zaldevex.rules.api.NodeUtils;
import eu.zaldevex.rules.api.ReportBuilder;
import eu.zaldevex.rules.api.Resolvable;
import eu.zaldevex.rules.api.RuleDescriptor;

public class InefficientConstructorResolver extends ValueOfConverter implements Resolvable {

	public static final String RESOLVER_NAME = "InefficientConstructorResolver"; //$NON-NLS-1$

	/**
	 * Only its weight is used here; marker name and message come from Messages.
	 */
	private RuleDescriptor descriptor;

	/**
	 * Applied to the first argument of invocations and to class instance creations themselves.
	 */
	private Predicate<ASTNode> predicate;

	public InefficientConstructorResolver(Predicate<ASTNode> predicate) {
		super();
		this.predicate = predicate;
		this.descriptor = RuleDescriptorFactory.findByRuleId("InefficientConstructor"); //$NON-NLS-1$
	}

	@Override
	public RuleDescriptor getRuleDescriptor() {
		return descriptor;
	}

	@Override
	public boolean visit(MethodInvocation methodInvocation) {
		// An invocation without arguments has nothing to convert, but its children, such as a
		// creation in its receiver, are still visited.
		List<Expression> arguments = NodeUtils.convertToTypedList(methodInvocation.arguments(), Expression.class);
		if (arguments.isEmpty()) {
			return true;
		}
		// Only the first argument is tested; in foo(new Integer(1), y) the predicate sees new
		// Integer(1) and y is ignored.
		Expression argument = arguments.get(0);
		if (predicate.test(argument)) {
			// The superclass result decides whether this invocation's children are visited.
			return super.visit(methodInvocation);
		}
		return true;
	}

	/*
	 * Only visit the class instance creations accepted by the predicate.
	 */
	@Override
	public boolean visit(ClassInstanceCreation node) {
		if (predicate.test(node)) {
			return super.visit(node);
		}
		// Unlike the invocation visit, a rejected creation stops descent, so a creation nested in
		// its arguments, as in new Foo(new Integer(1)), is never visited.
		return false;
	}

	@Override
	public void onChainedCall(Expression previousNode, MethodInvocation methodInvocation,
			Expression uniqueArgument) {
		// The preview keeps receiver and method name but holds only uniqueArgument; s.append(new
		// Integer(5)) with uniqueArgument 5 reads s.append(5).
		MethodInvocation expression = copyWithArgument(methodInvocation, uniqueArgument);
		// No highlight for chained calls, whereas creation assignments highlight the full preview
		// length.
		int highlightLength = 0;
		int position = methodInvocation.getStartPosition();
		// The marker spans the whole invocation, not just the creation in its argument.
		int length = methodInvocation.getLength();
		CompilationUnit compilationUnit = getCompilationUnit();
		int line = compilationUnit.getLineNumber(methodInvocation.getStartPosition());
		IJavaElement compilationUnitElement = compilationUnit.getJavaElement();

		addMarkerEvent(new ReportBuilder().withResolverName(RESOLVER_NAME)
			.withName(Messages.InefficientConstructorResolver_name)
			.withMessage(Messages.InefficientConstructorResolver_message)
			.withJavaElement(compilationUnitElement)
			.withHighlightLength(highlightLength)
			.withOffset(position)
			.withCodePreview(expression.toString())
			.withLength(length)
			.withWeight(descriptor.getWeight())
			.withLineNumber(line)
			.build());
	}

	@Override
	public void onCreationAssignment(ClassInstanceCreation classInstanceCreation, SimpleName name,
			Expression uniqueArgument) {

		// For name Integer and argument x the preview reads Integer.valueOf(x).
		MethodInvocation valueOfCall = createValueOfCall(name, uniqueArgument);
		// Integer.valueOf(x) is 18 characters, so that is the highlight length.
		int highlightLength = valueOfCall.toString()
			.length();
		int weight = descriptor.getWeight();
		int startPosition = classInstanceCreation.getStartPosition();
		// Only the creation expression is covered, not the surrounding assignment.
		int length = classInstanceCreation.getLength();
		CompilationUnit compilationUnit = getCompilationUnit();
		int line = compilationUnit.getLineNumber(classInstanceCreation.getStartPosition());
		IJavaElement compilationUnitElement = compilationUnit.getJavaElement();

		addMarkerEvent(new ReportBuilder().withResolverName(RESOLVER_NAME)
			.withName(Messages.InefficientConstructorResolver_name)
			.withMessage(Messages.InefficientConstructorResolver_message)
			.withJavaElement(compilationUnitElement)
			.withHighlightLength(highlightLength)
			.withOffset(startPosition)
			.withCodePreview(valueOfCall.toString())
			.withLength(length)
			.withWeight(weight)
			.withLineNumber(line)
			.build());
	}

	private MethodInvocation copyWithArgument(MethodInvocation methodInvocation, Expression uniqueArgument) {
		AST ast = methodInvocation.getAST();
		// The copy is detached, so clearing its arguments below leaves the original invocation
		// intact.
		MethodInvocation copy = (MethodInvocation) ASTNode.copySubtree(ast, methodInvocation);
		List<Expression> arguments = copy.arguments();
		arguments.clear();
		// The argument is copied because the original still sits in the source tree and cannot
		// gain a second parent.
		Expression replacement = (Expression) ASTNode.copySubtree(ast, uniqueArgument);
		arguments.add(replacement);
		return copy;
	}

	private MethodInvocation createValueOfCall(SimpleName name, Expression uniqueArgument) {
		AST ast = uniqueArgument.getAST();
		MethodInvocation valueOfCall = ast.newMethodInvocation();
		valueOfCall.setName(ast.newSimpleName("valueOf")); //$NON-NLS-1$
		valueOfCall.arguments()
			.add((Expression) ASTNode.copySubtree(ast, uniqueArgument));
		// The name is copied into uniqueArgument's AST, since setExpression accepts only a
		// parentless node of the same AST.
		valueOfCall.setExpression((SimpleName) ASTNode.copySubtree(ast, name));
		return valueOfCall;
	}

}
