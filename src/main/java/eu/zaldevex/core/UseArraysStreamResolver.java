/*
 * Reports two inherited findings about stream creation, each as a marker whose preview is a
 * replacement invocation built on the same AST. The reportFix overload that takes only arguments
 * previews Stream.of(args). The overload that also takes a type name and an optional receiver
 * previews a stream call over a new primitive array holding the arguments. The predicate is tested
 * on the parent of each method invocation, not on the invocation itself, before the superclass
 * analyses it. Both report paths take offset, length and line from the original invocation and use
 * a highlight length of zero.
 */
package eu.zaldevex.core;

import java.util.List;
import java.util.function.Predicate;

import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ArrayCreation;
import org.eclipse.jdt.core.dom.ArrayInitializer;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.PrimitiveType;

import eu.zaldevex.rules.api.ReportBuilder;
import eu.zaldevex.rules.api.Resolvable;
import eu.zaldevex.rules.api.RuleDescriptor;

/**
 * 
 * Reports the fixes found by {@link AbstractArraysStreamVisitor} for nodes
 * accepted by the given predicate.
 * 
 *
 */
public class UseArraysStreamResolver extends AbstractArraysStreamVisitor implements Resolvable {

	public static final String RESOLVER_NAME = "UseArraysStreamResolver";

	private Predicate<ASTNode> predicate;
	private RuleDescriptor rule;

	public UseArraysStreamResolver(Predicate<ASTNode> predicate) {
		this.predicate = predicate;
		this.rule = RuleDescriptorFactory.findByRuleId("UseArraysStream");
	}

	@Override
	public RuleDescriptor getRuleDescriptor() {
		return rule;
	}

	@Override
	public boolean visit(MethodInvocation methodInvocation) {
		// Because the parent is what gets tested, a predicate that selects an enclosing statement
		// or expression lets its direct child invocation be analysed.
		if (predicate.test(methodInvocation.getParent())) {
			super.visit(methodInvocation);
		}
		return true;
	}

	@Override
	public void reportFix(MethodInvocation methodInvocation, List<Expression> arguments) {
		int weight = rule.getWeight();
		MethodInvocation replacingMethodInvocation = createStreamOfInvocation(methodInvocation, arguments);
		int hintLength = 0;
		int startPosition = methodInvocation.getStartPosition();
		int length = methodInvocation.getLength();
		CompilationUnit cu = getCompilationUnit();
		int lineNumber = cu.getLineNumber(methodInvocation.getStartPosition());

		IJavaElement javaElement = cu.getJavaElement();
		addMarkerEvent(new ReportBuilder().withResolverName(UseArraysStreamResolver.RESOLVER_NAME)
			.withName(rule.getName())
			.withMessage(rule.getDescription())
			.withJavaElement(javaElement)
			.withHighlightLength(hintLength)
			.withOffset(startPosition)
			.withCodePreview(replacingMethodInvocation.toString())
			.withLength(length)
			.withWeight(weight)
			.withLineNumber(lineNumber)
			.build());
	}

	@Override
	public void reportFix(MethodInvocation methodInvocation, List<Expression> arguments, String type,
			Expression expression) {
		int weight = rule.getWeight();
		MethodInvocation replacingMethodInvocation = createArraysStreamInvocation(methodInvocation, arguments, type,
				expression);
		int hintLength = 0;
		int startPosition = methodInvocation.getStartPosition();
		int length = methodInvocation.getLength();
		CompilationUnit cu = getCompilationUnit();
		int lineNumber = cu.getLineNumber(methodInvocation.getStartPosition());

		IJavaElement javaElement = cu.getJavaElement();
		addMarkerEvent(new ReportBuilder().withResolverName(UseArraysStreamResolver.RESOLVER_NAME)
			.withName(rule.getName())
			.withMessage(rule.getDescription())
			.withJavaElement(javaElement)
			.withHighlightLength(hintLength)
			.withOffset(startPosition)
			.withCodePreview(replacingMethodInvocation.toString())
			.withLength(length)
			.withWeight(weight)
			.withLineNumber(lineNumber)
			.build());
	}

	/**
	 * Builds a stream call whose single argument is new type[]{...}, filled with copies of every
	 * argument. For example, type "int" with arguments 1 and 2 and a null expression gives
	 * Arrays.stream(new int[]{1,2}). When expression is non-null, a copy of it replaces Arrays as
	 * the receiver.
	 */
	private MethodInvocation createArraysStreamInvocation(MethodInvocation methodInvocation,
			List<Expression> arguments, String type, Expression expression) {
		AST ast = methodInvocation.getAST();
		ArrayCreation arrayCreation = ast.newArrayCreation();
		// The type string must be a primitive keyword such as int, long or double, because
		// PrimitiveType.toCode maps only such names to a primitive code.
		arrayCreation.setType(ast.newArrayType(ast.newPrimitiveType(PrimitiveType.toCode(type))));
		ArrayInitializer ai = ast.newArrayInitializer();
		List<Expression> expressions = ai.expressions();
		// Arguments are copied because the originals stay attached to the analysed invocation, and
		// an AST node can have only one parent.
		arguments.stream()
			.map(expr -> (Expression) ASTNode.copySubtree(ast, expr))
			.forEach(expressions::add);
		arrayCreation.setInitializer(ai);

		Expression expr;
		// With no receiver given, the call is qualified with the simple name Arrays.
		if (expression == null) {
			expr = ast.newSimpleName("Arrays");
		} else {
			expr = (Expression) ASTNode.copySubtree(ast, expression);
		}

		MethodInvocation replacingMethodInvocation = ast.newMethodInvocation();
		replacingMethodInvocation.setName(ast.newSimpleName("stream"));
		replacingMethodInvocation.setExpression(expr);
		replacingMethodInvocation.arguments()
			.add(arrayCreation);
		return replacingMethodInvocation;
	}

	/**
	 * Previews Stream.of with copies of the arguments in their original order; for example,
	 * arguments a and b become Stream.of(a,b), and an empty list yields Stream.of().
	 */
	private MethodInvocation createStreamOfInvocation(MethodInvocation methodInvocation, List<Expression> arguments) {
		AST ast = methodInvocation.getAST();
		MethodInvocation newInvocation = ast.newMethodInvocation();
		newInvocation.setName(ast.newSimpleName("of"));
		newInvocation.setExpression(ast.newSimpleName("Stream"));

		for (Expression argument : arguments) {
			Expression newArgument = (Expression) ASTNode.copySubtree(ast, argument);
			newInvocation.arguments()
				.add(newArgument);
		}
		return newInvocation;
	}

}
