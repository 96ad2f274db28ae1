package eu.zaldevex.core;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.MethodInvocation;

import eu.zaldevex.rules.api.AbstractImportRewriteVisitor;

/**
 * Replaces {@code assertTrue}/{@code assertFalse} by the dedicated assertion
 * that {@link AssertionSelector} finds, e.g. {@code assertTrue(a.equals("x"))}
 * by {@code assertEquals("x", a)}.
 */
public class JUnitAssertionBase extends AbstractImportRewriteVisitor {

	@Override
	public boolean visit(MethodInvocation node) {
		new AssertionSelector().findReplacement(node)
			.ifPresent(replacement -> {
				AST ast = node.getAST();
				String methodName = replacement.getMethodName();
				MethodInvocation newCall = ast.newMethodInvocation();
				Expression expression = node.getExpression();
				if (expression != null) {
					newCall.setExpression((Expression) astRewrite.createCopyTarget(expression));
				} else {
					String qualifiedName = replacement.getClassName() + '.' + methodName;
					addStaticImport(getCompilationUnit(), qualifiedName);
					importedQualifier(qualifiedName, node).ifPresent(newCall::setExpression);
				}
				newCall.setName(ast.newSimpleName(methodName));
				for (Expression argument : replacement.getArguments()) {
					newCall.arguments()
						.add(astRewrite.createCopyTarget(argument));
				}
				astRewrite.replace(node, newCall, null);
				createFix(node);
				onRewrite();
			});
		return true;
	}

	/**
	 * Called after the given assertion was replaced by its dedicated form.
	 */
	public void createFix(MethodInvocation node) {
		/* Consume event. */
	}
}
