/*
 * Finds the methods of a class, anonymous class or enum body that override a method declared in
 * one of the type's ancestors but have no @Override marker, then records an @Override insertion at
 * the front of each one's modifiers. Each visit passes its method list through the filterMethods
 * hook to addOverrideAnnotations. That method compares method bindings against the non-private
 * methods collected from the ancestor list and reports every insertion through onRewrite and
 * onMethodDeclaration. The insertions are only recorded in astRewrite, and the visited tree is
 * left unchanged.
 */
package eu.zaldevex.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.Annotation;
import org.eclipse.jdt.core.dom.AnonymousClassDeclaration;
import org.eclipse.jdt.core.dom.EnumDeclaration;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.MarkerAnnotation;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.TypeDeclaration;

/**
 * Add override annotations visitor, that visits {@link TypeDeclaration}s,
 * {@link AnonymousClassDeclaration}s and {@link EnumDeclaration}s and detects
 * all methods overriding methods of the inherited types. Those will be
 * annotated with the `override` annotation, except if the method regards a
 * static member method.
 * 
 *
 */
public class AddOverrideAnnotation extends eu.zaldevex.rules.api.AbstractASTRuleVisitor implements MethodDeclarationListener {

	/**
	 * The simple name is what new annotations are written with, and hasOverrideAnnotation accepts
	 * it or the qualified name as an existing marker.
	 */
	private static final String OVERRIDE_SIMPLE_NAME = Override.class.getSimpleName();
	private static final String OVERRIDE_FULL_NAME = Override.class.getName();

	/**
	 * Returning true keeps the visit going into nested types, so their methods are checked against
	 * their own ancestors.
	 */
	@Override
	public boolean visit(TypeDeclaration typeDeclaration) {
		List<MethodDeclaration> candidates = filterMethods(Arrays.asList(typeDeclaration.getMethods()));
		addOverrideAnnotations(typeDeclaration, candidates, typeDeclaration.resolveBinding());
		return true;
	}

	@Override
	public boolean visit(AnonymousClassDeclaration node) {
		// An anonymous class body mixes fields, initializers and methods, so only the method
		// declarations are kept, as the enum visit below also does.
		List<MethodDeclaration> methodDeclarations = eu.zaldevex.rules.api.NodeUtils.convertToTypedList(node.bodyDeclarations(), MethodDeclaration.class);
		List<MethodDeclaration> candidates = filterMethods(methodDeclarations);
		addOverrideAnnotations(node, candidates, node.resolveBinding());
		return true;
	}

	@Override
	public boolean visit(EnumDeclaration enumDeclaration) {
		List<MethodDeclaration> methodDeclarations = eu.zaldevex.rules.api.NodeUtils
			.convertToTypedList(enumDeclaration.bodyDeclarations(), MethodDeclaration.class);
		List<MethodDeclaration> candidates = filterMethods(methodDeclarations);
		addOverrideAnnotations(enumDeclaration, candidates, enumDeclaration.resolveBinding());
		return true;
	}

	/**
	 * Hook between collecting a type's methods and checking them; it returns the list unchanged,
	 * and a subclass may override it to narrow the candidates.
	 */
	protected List<MethodDeclaration> filterMethods(List<MethodDeclaration> methodDeclarations) {
		return methodDeclarations;
	}

	private void addOverrideAnnotations(ASTNode typeNode,
			List<MethodDeclaration> methodDeclarations,
			ITypeBinding typeBinding) {
		List<ITypeBinding> inheritedTypes = eu.zaldevex.rules.api.AnnotationMatcher.findAncestors(typeBinding);
		List<IMethodBinding> inheritedMethods = collectInheritedMethods(inheritedTypes);

		List<MethodDeclaration> toAnnotateNodes = new ArrayList<>();
		for (MethodDeclaration methodDeclaration : methodDeclarations) {
			if (methodDeclaration.isConstructor()) {
				continue;
			}

			if (eu.zaldevex.rules.api.NodeUtils.hasModifier(methodDeclaration.modifiers(), Modifier::isPrivate)) {
				continue;
			}

			if (hasOverrideAnnotation(methodDeclaration)) {
				continue;
			}

			IMethodBinding methodBinding = methodDeclaration.resolveBinding();
			// resolveBinding gives null when no binding information is available, and such a
			// method is left as it is.
			if (methodBinding == null) {
				continue;
			}

			// Stops at the first match, so a method overriding declarations in several ancestors
			// is added only once.
			for (IMethodBinding inheritedMethod : inheritedMethods) {
				if (methodBinding.overrides(inheritedMethod)) {
					toAnnotateNodes.add(methodDeclaration);
					break;
				}
			}
		}

		toAnnotateNodes.stream()
			.forEach(node -> {
				astRewrite.getListRewrite(node, MethodDeclaration.MODIFIERS2_PROPERTY)
					.insertFirst(eu.zaldevex.rules.api.AstNodeFactory.newMarkerAnnotation(typeNode.getAST(), typeNode.getAST()
						.newName(OVERRIDE_SIMPLE_NAME)), null);
				onRewrite();
				onMethodDeclaration(node);
			});

	}

	private boolean hasOverrideAnnotation(MethodDeclaration methodDeclaration) {
		// Only marker annotations are checked, and the name is compared as written, so both
		// @Override and @java.lang.Override count.
		return eu.zaldevex.rules.api.NodeUtils.convertToTypedList(methodDeclaration.modifiers(), MarkerAnnotation.class)
			.stream()
			.map(Annotation::getTypeName)
			.anyMatch(typeName -> OVERRIDE_SIMPLE_NAME
				.equals(typeName.getFullyQualifiedName())
					|| OVERRIDE_FULL_NAME.equals(typeName.getFullyQualifiedName()));
	}

	private List<IMethodBinding> collectInheritedMethods(List<ITypeBinding> inheritedTypes) {

		List<IMethodBinding> inheritedMethods = new ArrayList<>();
		// Only methods declared directly on each ancestor are taken, with constructors and private
		// methods dropped since neither can be overridden.
		inheritedTypes.forEach(
				typeBinding -> inheritedMethods.addAll(Arrays.asList(typeBinding.getDeclaredMethods())
					.stream()
					.filter(methodBinding -> !Modifier.isPrivate(methodBinding.getModifiers()))
					.filter(methodBinding -> !methodBinding.isConstructor())
					.collect(Collectors.toList())));
		return inheritedMethods;

	}

}
