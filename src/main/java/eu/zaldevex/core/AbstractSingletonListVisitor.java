package eu.zaldevex.core;

import java.util.Arrays;
import java.util.Collections;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.SimpleName;

import eu.zaldevex.rules.api.AbstractImportRewriteVisitor;
import eu.zaldevex.rules.api.AnnotationMatcher;

/**
 * Replaces {@code Arrays.asList(x)} with {@code Collections.singletonList(x)} and
 * {@code Arrays.asList()} with {@code Collections.emptyList()}.
 */
public abstract class AbstractSingletonListVisitor extends AbstractImportRewriteVisitor {

	private static final String COLLECTIONS = Collections.class.getName();

	@Override
	public boolean visit(MethodInvocation mi) {
		Expression receiver = mi.getExpression();
		if (!"asList".equals(mi.getName() //$NON-NLS-1$
			.getIdentifier()) || receiver == null
				|| !AnnotationMatcher.isContentOfType(receiver.resolveTypeBinding(), Arrays.class.getName())) {
			return true;
		}
		String newName;
		if (mi.arguments()
			.isEmpty()) {
			newName = "emptyList"; //$NON-NLS-1$
		} else if (mi.arguments()
			.size() == 1) {
			// An array argument is spread by varargs into the list's elements.
			ITypeBinding argumentType = ((Expression) mi.arguments()
				.get(0)).resolveTypeBinding();
			if (argumentType == null || argumentType.isArray()) {
				return true;
			}
			newName = "singletonList"; //$NON-NLS-1$
		} else {
			return true;
		}
		AST ast = mi.getAST();
		addImport(getCompilationUnit(), COLLECTIONS);
		astRewrite.replace(receiver, createTypeName(COLLECTIONS, mi), null);
		SimpleName newSimpleName = ast.newSimpleName(newName);
		astRewrite.replace(mi.getName(), newSimpleName, null);
		onRewrite();
		reportFix(mi.getName(), newSimpleName);
		return true;
	}

	/**
	 * Called after each rewrite; the default does nothing.
	 *
	 * @param oldName
	 *            the name asList
	 * @param newName
	 *            the name that replaces it
	 */
	public void reportFix(SimpleName oldName, SimpleName newName) {
		/* Consume event. */
	}
}
