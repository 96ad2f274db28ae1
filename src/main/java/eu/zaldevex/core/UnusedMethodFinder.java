/*
 * Visits one parsed unit and sorts the method declarations of its named types. Private methods
 * with no reference in the unit become wrappers with no test references. Non-private methods with
 * no such reference that override nothing become candidates for a project-wide search.
 * visit(CompilationUnit) must run first, because each method check walks the stored unit with a
 * MethodReferencesVisitor. Types matched against junit.framework.TestCase, anonymous classes and
 * enum constant bodies are never entered.
 */
package eu.zaldevex.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.AbstractTypeDeclaration;
import org.eclipse.jdt.core.dom.AnonymousClassDeclaration;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.EnumConstantDeclaration;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.TypeDeclaration;

import eu.zaldevex.rules.api.AnnotationMatcher;

/**
 * ASTVisitor based used to find {@link MethodDeclaration} which are potentially be removable.
 * Returns a list of unused methods from a given {@link CompilationUnit} object.
 *
 */
public class UnusedMethodFinder extends ASTVisitor {

	/**
	 * Per-check flags passed on to DeclarationUtils and MethodReferencesVisitor.
	 */
	private Map<String, Boolean> options;
	private List<UnusedMethodWrapper> unusedMethods = new ArrayList<>();
	private List<UnusedMethodCandidate> candidates = new ArrayList<>();
	private CompilationUnit compilationUnit;

	public UnusedMethodFinder(Map<String, Boolean> options) {
		this.options = options;
	}

	@Override
	public boolean visit(CompilationUnit compilationUnit) {
		// Kept so each method visit can search the whole unit, not only the method's enclosing
		// type.
		this.compilationUnit = compilationUnit;
		return true;
	}

	@Override
	public boolean visit(TypeDeclaration typeDeclaration) {
		ITypeBinding typeBinding = typeDeclaration.resolveBinding();
		boolean isTest = AnnotationMatcher.isContentOfType(typeBinding, "junit.framework.TestCase")
				|| AnnotationMatcher.matchesAnyType(typeBinding,
						Collections.singletonList("junit.framework.TestCase"));
		if (isTest) {
			return false;
		}
		return true;
	}

	@Override
	public boolean visit(AnonymousClassDeclaration anonymousClassDeclaration) {
		return false;
	}

	@Override
	public boolean visit(EnumConstantDeclaration enumConstantDeclaration) {
		return false;
	}

	@Override
	public boolean visit(MethodDeclaration methodDeclaration) {

		if (!DeclarationUtils.isCheckEnabled(methodDeclaration, options)) {
			return false;
		}

		if (methodDeclaration.isConstructor()) {
			return false;
		}

		if (DeclarationUtils.hasOtherAnnotation(methodDeclaration)) {
			return false;
		}

		if (MethodBindingUtils.isMainMethod(methodDeclaration)) {
			return false;
		}

		// The cast and the inherited-method lookup below need a named type as parent; any other
		// parent leaves the method alone.
		if (!(methodDeclaration.getParent() instanceof AbstractTypeDeclaration)) {
			return false;
		}

		int modifiers = methodDeclaration.getModifiers();

		// some basic cases should be known now let's search the content
		MethodReferencesVisitor methodSearch = new MethodReferencesVisitor(methodDeclaration, options);
		compilationUnit.accept(methodSearch);

		// An unresolved reference might still be a call to this method, so the method is treated
		// as used.
		if (methodSearch.hasUnresolvedReference()) {
			return false;
		}

		if (methodSearch.hasMainSourceReference()) {
			return false;
		}

		// Non-private methods may be called from other units, so they only become candidates to be
		// searched later. Methods that override an inherited method are dropped first, since calls
		// through the supertype can reach them.
		if (!Modifier.isPrivate(modifiers)) {
			List<IMethodBinding> superMethods = AnnotationMatcher
				.getInheritedMethods(
						((AbstractTypeDeclaration) methodDeclaration.getParent())
							.resolveBinding());
			IMethodBinding methodBinding = methodDeclaration.resolveBinding();
			if(methodBinding == null) {
				return false;
			}
			for (IMethodBinding superMethod : superMethods) {
				if (methodBinding.overrides(superMethod)) {
					return false;
				}
			}

			AccessModifier accessModifier = DeclarationUtils.getVisibility(methodDeclaration);
			UnusedMethodCandidate candidate = new UnusedMethodCandidate(methodDeclaration, accessModifier);
			candidates.add(candidate);
			return false;
		}

		// A private method with no reference in its own unit cannot be called from elsewhere, so
		// it is recorded directly with no test references.
		UnusedMethodWrapper unusedMethodWrapper = new UnusedMethodWrapper(compilationUnit, AccessModifier.PRIVATE, methodDeclaration,
			Collections.emptyList());
		this.unusedMethods.add(unusedMethodWrapper);
		return false;
	}

	public List<UnusedMethodWrapper> getUnusedMethods() {
		return this.unusedMethods;
	}

	public List<UnusedMethodCandidate> getCandidates() {
		return candidates;
	}

}
