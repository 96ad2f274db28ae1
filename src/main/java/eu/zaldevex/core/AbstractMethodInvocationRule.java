package eu.zaldevex.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.NullLiteral;

import eu.zaldevex.rules.api.AbstractImportRewriteVisitor;
import eu.zaldevex.rules.api.AnnotationMatcher;
import eu.zaldevex.rules.api.NodeUtils;

/**
 * Replaces {@code Collections.unmodifiableList|Set|Map(...)} of fixed elements with the Java 9
 * factory methods {@code List|Set|Map.of(...)}. The elements come from {@code Arrays.asList},
 * {@code new HashSet<>(Arrays.asList(...))} or a double-brace initializer.
 */
public abstract class AbstractMethodInvocationRule extends AbstractImportRewriteVisitor {

	private static final String OF = "of"; //$NON-NLS-1$
	private static final int MAX_MAP_PAIRS = 10;

	@Override
	public boolean visit(MethodInvocation mi) {
		Expression receiver = mi.getExpression();
		if (receiver == null || mi.arguments()
			.size() != 1
				|| !AnnotationMatcher.isContentOfType(receiver.resolveTypeBinding(), Collections.class.getName())) {
			return true;
		}
		String expressionName;
		switch (mi.getName()
			.getIdentifier()) {
		case "unmodifiableList": //$NON-NLS-1$
			expressionName = List.class.getSimpleName();
			break;
		case "unmodifiableSet": //$NON-NLS-1$
			expressionName = Set.class.getSimpleName();
			break;
		case "unmodifiableMap": //$NON-NLS-1$
			expressionName = Map.class.getSimpleName();
			break;
		default:
			return true;
		}
		List<Expression> elements = findElements((Expression) mi.arguments()
			.get(0), expressionName);
		if (elements == null || elements.stream()
			.anyMatch(NullLiteral.class::isInstance)) {
			return true;
		}
		if ((Set.class.getSimpleName()
			.equals(expressionName) && hasDuplicates(elements))
				|| (Map.class.getSimpleName()
					.equals(expressionName) && elements.size() > 2 * MAX_MAP_PAIRS)) {
			return true;
		}
		AST ast = mi.getAST();
		String qualifiedName = "java.util." + expressionName; //$NON-NLS-1$
		addImport(getCompilationUnit(), qualifiedName);
		MethodInvocation factoryCall = ast.newMethodInvocation();
		factoryCall.setExpression(createTypeName(qualifiedName, mi));
		factoryCall.setName(ast.newSimpleName(OF));
		for (Expression element : elements) {
			factoryCall.arguments()
				.add(astRewrite.createMoveTarget(element));
		}
		astRewrite.replace(mi, factoryCall, null);
		onRewrite();
		reportIssue(mi, expressionName, OF, elements);
		return true;
	}

	/**
	 * Called after each rewrite; the default does nothing.
	 *
	 * @param methodInvocation
	 *            the replaced call
	 * @param expressionName
	 *            List, Set or Map
	 * @param methodName
	 *            the factory method, of
	 * @param arguments
	 *            the elements (for a Map the keys and values in turn)
	 */
	public void reportIssue(MethodInvocation methodInvocation, String expressionName, String methodName,
			List<Expression> arguments) {
		/* Consume event. */
	}

	/**
	 * @return the elements the argument fills the collection with, or null when it is none of the
	 *         supported forms
	 */
	private static List<Expression> findElements(Expression argument, String expressionName) {
		if (argument instanceof ClassInstanceCreation creation) {
			if (creation.getAnonymousClassDeclaration() != null) {
				DoubleBraceInitializer initializer = new DoubleBraceInitializer();
				initializer.accept(creation);
				return initializer.getCollectedExpressions();
			}
			if (Set.class.getSimpleName()
				.equals(expressionName) && creation.arguments()
					.size() == 1
					&& AnnotationMatcher.isContentOfType(creation.resolveTypeBinding(), HashSet.class.getName())) {
				return findAsListElements((Expression) creation.arguments()
					.get(0));
			}
			return null;
		}
		return List.class.getSimpleName()
			.equals(expressionName) ? findAsListElements(argument) : null;
	}

	private static List<Expression> findAsListElements(Expression expression) {
		if (expression instanceof MethodInvocation invocation && "asList".equals(invocation.getName() //$NON-NLS-1$
			.getIdentifier()) && invocation.getExpression() != null
				&& AnnotationMatcher.isContentOfType(invocation.getExpression()
					.resolveTypeBinding(), Arrays.class.getName())) {
			return NodeUtils.convertToTypedList(invocation.arguments(), Expression.class);
		}
		return null;
	}

	/**
	 * Set.of rejects equal elements; equal literals or names are seen here.
	 */
	private static boolean hasDuplicates(List<Expression> elements) {
		List<String> texts = new ArrayList<>();
		for (Expression element : elements) {
			texts.add(element.toString());
		}
		return new HashSet<>(texts).size() != texts.size();
	}
}
