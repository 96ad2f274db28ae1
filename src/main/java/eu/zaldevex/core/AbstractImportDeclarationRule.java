package eu.zaldevex.core;

import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ImportDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;

import eu.zaldevex.rules.api.AbstractImportRewriteVisitor;
import eu.zaldevex.rules.api.AnnotationMatcher;

/**
 * Replaces the deprecated {@code org.junit.Assert.assertThat}, in static
 * imports and calls, by Hamcrest's {@code MatcherAssert.assertThat}.
 */
public class AbstractImportDeclarationRule extends AbstractImportRewriteVisitor {

	private static final String ASSERT_CLASS = "org.junit.Assert"; //$NON-NLS-1$
	private static final String ASSERT_THAT = "assertThat"; //$NON-NLS-1$
	private static final String JUNIT_ASSERT_THAT = ASSERT_CLASS + '.' + ASSERT_THAT;
	private static final String MATCHER_ASSERT = "org.hamcrest.MatcherAssert"; //$NON-NLS-1$
	private static final String MATCHER_ASSERT_THAT = MATCHER_ASSERT + '.' + ASSERT_THAT;

	@Override
	public boolean visit(ImportDeclaration node) {
		if (node.isStatic() && !node.isOnDemand() && JUNIT_ASSERT_THAT.equals(node.getName()
			.getFullyQualifiedName())) {
			astRewrite.replace(node.getName(), node.getAST()
				.newName(MATCHER_ASSERT_THAT), null);
			reportIssue(node);
			onRewrite();
		}
		return true;
	}

	@Override
	public boolean visit(MethodInvocation node) {
		IMethodBinding binding = node.resolveMethodBinding();
		if (binding == null || !ASSERT_THAT.equals(binding.getName())
				|| !AnnotationMatcher.isContentOfType(binding.getDeclaringClass(), ASSERT_CLASS)) {
			return true;
		}
		if (node.getExpression() != null) {
			addImport(getCompilationUnit(), MATCHER_ASSERT);
			astRewrite.replace(node.getExpression(), createTypeName(MATCHER_ASSERT, node), null);
		} else if (isOnlyOnDemandImported()) {
			addStaticImport(getCompilationUnit(), MATCHER_ASSERT_THAT);
			importedQualifier(MATCHER_ASSERT_THAT, node).ifPresent(qualifier -> astRewrite
				.set(node, MethodInvocation.EXPRESSION_PROPERTY, qualifier, null));
		} else {
			return true;
		}
		reportIssue(node);
		onRewrite();
		return true;
	}

	/*
	 * Whether an on-demand static import of org.junit.Assert, and no single one of
	 * its assertThat, makes the unqualified call resolve.
	 */
	private boolean isOnlyOnDemandImported() {
		boolean onDemand = false;
		for (Object object : getCompilationUnit().imports()) {
			ImportDeclaration declaration = (ImportDeclaration) object;
			String name = declaration.getName()
				.getFullyQualifiedName();
			if (declaration.isStatic() && declaration.isOnDemand() && ASSERT_CLASS.equals(name)) {
				onDemand = true;
			} else if (declaration.isStatic() && JUNIT_ASSERT_THAT.equals(name)) {
				return false;
			}
		}
		return onDemand;
	}

	/**
	 * Called after the given static import was replaced.
	 */
	public void reportIssue(ImportDeclaration node) {
		/* Consume event. */
	}

	/**
	 * Called after the given call was pointed at Hamcrest's assertThat.
	 */
	public void reportIssue(MethodInvocation node) {
		/* Consume event. */
	}
}
