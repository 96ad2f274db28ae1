package eu.zaldevex.core;

import java.util.List;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ArrayCreation;
import org.eclipse.jdt.core.dom.ArrayInitializer;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ExpressionMethodReference;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.PrimitiveType;

import eu.zaldevex.rules.api.AbstractImportRewriteVisitor;

/**
 * Replaces {@code Arrays.asList(args).stream()} by {@code Stream.of(args)}, and
 * {@code Arrays.asList(1, 2).stream().mapToInt(Integer::intValue)} (likewise long and double) by
 * {@code Arrays.stream(new int[] { 1, 2 })}, and calls the matching {@code reportFix}.
 */
public abstract class AbstractArraysStreamVisitor extends AbstractImportRewriteVisitor {

	private static final String ARRAYS = "java.util.Arrays"; //$NON-NLS-1$
	private static final String STREAM = "java.util.stream.Stream"; //$NON-NLS-1$
	private static final String[][] PRIMITIVE_MAPPINGS = { { "mapToInt", "Integer::intValue", "int" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			{ "mapToLong", "Long::longValue", "long" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			{ "mapToDouble", "Double::doubleValue", "double" } }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

	/**
	 * Rewrites a matching {@code stream()} call.
	 *
	 * @return true
	 */
	@Override
	public boolean visit(MethodInvocation node) {
		if (!"stream".equals(node.getName() //$NON-NLS-1$
			.getIdentifier()) || !node.arguments()
				.isEmpty() || !(node.getExpression() instanceof MethodInvocation)) {
			return true;
		}
		MethodInvocation asList = (MethodInvocation) node.getExpression();
		IMethodBinding binding = asList.resolveMethodBinding();
		List<Expression> arguments = asList.arguments();
		if (binding == null || !"asList".equals(binding.getName()) || !ARRAYS.equals(binding.getDeclaringClass() //$NON-NLS-1$
			.getQualifiedName()) || arguments.isEmpty()) {
			return true;
		}
		AST ast = node.getAST();
		String primitiveType = findPrimitiveMapping(node, arguments);
		if (primitiveType != null) {
			ArrayCreation array = ast.newArrayCreation();
			array.setType(ast.newArrayType(ast.newPrimitiveType(PrimitiveType.toCode(primitiveType))));
			ArrayInitializer initializer = ast.newArrayInitializer();
			arguments.forEach(argument -> initializer.expressions()
				.add(astRewrite.createCopyTarget(argument)));
			array.setInitializer(initializer);
			addImport(getCompilationUnit(), ARRAYS);
			Expression arrays = asList.getExpression() == null ? createTypeName(ARRAYS, node)
					: (Expression) astRewrite.createCopyTarget(asList.getExpression());
			MethodInvocation arraysStream = ast.newMethodInvocation();
			arraysStream.setExpression(arrays);
			arraysStream.setName(ast.newSimpleName("stream")); //$NON-NLS-1$
			arraysStream.arguments()
				.add(array);
			MethodInvocation parent = (MethodInvocation) node.getParent();
			astRewrite.replace(parent, arraysStream, null);
			onRewrite();
			reportFix(parent, arguments, primitiveType, asList.getExpression());
		} else {
			addImport(getCompilationUnit(), STREAM);
			MethodInvocation streamOf = ast.newMethodInvocation();
			streamOf.setExpression(createTypeName(STREAM, node));
			streamOf.setName(ast.newSimpleName("of")); //$NON-NLS-1$
			arguments.forEach(argument -> streamOf.arguments()
				.add(astRewrite.createCopyTarget(argument)));
			astRewrite.replace(node, streamOf, null);
			onRewrite();
			reportFix(node, arguments);
		}
		return true;
	}

	/**
	 * @return the primitive type when the stream is mapped to it by its
	 *         wrapper's value method and every argument has that type, else null
	 */
	private String findPrimitiveMapping(MethodInvocation stream, List<Expression> arguments) {
		if (stream.getLocationInParent() != MethodInvocation.EXPRESSION_PROPERTY) {
			return null;
		}
		MethodInvocation parent = (MethodInvocation) stream.getParent();
		if (parent.arguments()
			.size() != 1 || !(parent.arguments()
				.get(0) instanceof ExpressionMethodReference)) {
			return null;
		}
		String reference = parent.arguments()
			.get(0)
			.toString();
		for (String[] mapping : PRIMITIVE_MAPPINGS) {
			if (mapping[0].equals(parent.getName()
				.getIdentifier()) && mapping[1].equals(reference) && arguments.stream()
					.map(Expression::resolveTypeBinding)
					.allMatch(type -> type != null && mapping[2].equals(type.getName()))) {
				return mapping[2];
			}
		}
		return null;
	}

	/**
	 * Called after {@code replaced} became {@code Stream.of(arguments)}.
	 */
	public abstract void reportFix(MethodInvocation replaced, List<Expression> arguments);

	/**
	 * Called after {@code replaced} became {@code Arrays.stream(new primitiveType[] { arguments })};
	 * arraysReceiver is the receiver of asList, null when it is statically imported.
	 */
	public abstract void reportFix(MethodInvocation replaced, List<Expression> arguments, String primitiveType,
			Expression arraysReceiver);
}
