package eu.zaldevex.core;

import java.util.List;

import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.rewrite.ASTRewrite;

/**
 * Replaces the given invocations (compared by identity) with a simple name in the rewrite.
 */
public class InvocationReplacer extends ASTVisitor {

	private final List<MethodInvocation> invocations;
	private final String name;
	private final ASTRewrite astRewrite;

	/**
	 * @param invocations
	 *            the invocations to replace
	 * @param name
	 *            the identifier that replaces them
	 * @param astRewrite
	 *            the rewrite to record the replacements in
	 */
	public InvocationReplacer(List<MethodInvocation> invocations, String name, ASTRewrite astRewrite) {
		this.invocations = invocations;
		this.name = name;
		this.astRewrite = astRewrite;
	}

	@Override
	public boolean visit(MethodInvocation node) {
		if (invocations.stream()
			.anyMatch(invocation -> invocation == node)) {
			astRewrite.replace(node, node.getAST()
				.newSimpleName(name), null);
			return false;
		}
		return true;
	}
}
