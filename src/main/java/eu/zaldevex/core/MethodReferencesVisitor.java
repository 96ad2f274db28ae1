package eu.zaldevex.core;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.Annotation;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.ExpressionMethodReference;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.SuperMethodInvocation;
import org.eclipse.jdt.core.dom.SuperMethodReference;

import eu.zaldevex.rules.api.AnnotationMatcher;
import eu.zaldevex.rules.api.NodeUtils;

/**
 * Finds the references to one method in the visited unit and sorts them into main-source
 * references and references from test methods of other units.
 */
public class MethodReferencesVisitor extends ASTVisitor {

	private static final List<String> TEST_ANNOTATIONS = Arrays.asList("org.junit.Test", //$NON-NLS-1$
			"org.junit.jupiter.api.Test", //$NON-NLS-1$
			"org.junit.jupiter.api.RepeatedTest", //$NON-NLS-1$
			"org.junit.jupiter.api.TestFactory", //$NON-NLS-1$
			"org.junit.jupiter.api.TestTemplate", //$NON-NLS-1$
			"org.junit.jupiter.params.ParameterizedTest"); //$NON-NLS-1$

	private final IMethodBinding targetBinding;
	private final String identifier;
	private final IJavaElement targetUnit;
	private final boolean removeTestCode;
	private boolean mainSourceReference;
	private boolean unresolvedReference;
	private final Set<MethodDeclaration> referencingTestMethods = new HashSet<>();

	/**
	 * A visitor for the references to the given method; "remove-test-code" in the options lets
	 * references from test methods of other units count apart.
	 */
	public MethodReferencesVisitor(MethodDeclaration target, Map<String, Boolean> options) {
		this.targetBinding = target.resolveBinding();
		this.identifier = target.getName()
			.getIdentifier();
		this.targetUnit = ((CompilationUnit) target.getRoot()).getJavaElement();
		this.removeTestCode = options.getOrDefault("remove-test-code", false); //$NON-NLS-1$
		this.unresolvedReference = targetBinding == null;
	}

	@Override
	public boolean preVisit2(ASTNode node) {
		return !unresolvedReference;
	}

	@Override
	public boolean visit(MethodInvocation node) {
		check(node, node.getName(), node.resolveMethodBinding());
		return true;
	}

	@Override
	public boolean visit(SuperMethodInvocation node) {
		check(node, node.getName(), node.resolveMethodBinding());
		return true;
	}

	@Override
	public boolean visit(ExpressionMethodReference node) {
		check(node, node.getName(), node.resolveMethodBinding());
		return true;
	}

	@Override
	public boolean visit(SuperMethodReference node) {
		check(node, node.getName(), node.resolveMethodBinding());
		return true;
	}

	private void check(ASTNode node, SimpleName name, IMethodBinding binding) {
		if (!identifier.equals(name.getIdentifier())) {
			return;
		}
		if (binding == null) {
			unresolvedReference = true;
			return;
		}
		if (!binding.getMethodDeclaration()
			.isEqualTo(targetBinding)) {
			return;
		}
		MethodDeclaration enclosing = NodeUtils.getSpecificAncestor(node, MethodDeclaration.class);
		boolean otherUnit = !Objects.equals(((CompilationUnit) node.getRoot()).getJavaElement(), targetUnit);
		if (removeTestCode && otherUnit && enclosing != null && isTestMethod(enclosing)) {
			referencingTestMethods.add(enclosing);
		} else {
			mainSourceReference = true;
		}
	}

	/**
	 * @return true when the method is annotated as a JUnit 4 or JUnit 5 test
	 */
	public static boolean isTestMethod(MethodDeclaration method) {
		return NodeUtils.convertToTypedList(method.modifiers(), Annotation.class)
			.stream()
			.anyMatch(annotation -> AnnotationMatcher.isContentOfTypes(annotation.resolveTypeBinding(),
					TEST_ANNOTATIONS));
	}

	/**
	 * @return true when a reference outside the test methods of other units was found
	 */
	public boolean hasMainSourceReference() {
		return mainSourceReference;
	}

	/**
	 * @return true when the method or a call with its name is unresolved
	 */
	public boolean hasUnresolvedReference() {
		return unresolvedReference;
	}

	/**
	 * @return the test methods of other units that reference the method
	 */
	public Set<MethodDeclaration> getReferencingTestMethods() {
		return referencingTestMethods;
	}
}
