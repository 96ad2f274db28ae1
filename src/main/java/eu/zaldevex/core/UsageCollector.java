package eu.zaldevex.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IPath;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.AbstractTypeDeclaration;
import org.eclipse.jdt.core.dom.AnonymousClassDeclaration;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.EnumConstantDeclaration;
import org.eclipse.jdt.core.dom.EnumDeclaration;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.TypeDeclaration;

import eu.zaldevex.rules.api.AnnotationMatcher;
import eu.zaldevex.rules.api.NodeUtils;

/**
 * This {@link ASTVisitor} is used to find references between unused methods (e.g. in inner class declarations or type declarations which implement/extend another type).
 * This class expects a list of unit of works and will add {@link UnusedMethodWrapper} objects to the instance lists as soon as it should be checked
 * if they should not be removed/ignored. The actual check is associated with the visit method of the visiting node.
 *
 */
public class UsageCollector extends ASTVisitor {

	private List<UnusedMethodWrapper> unusedMethods;
	private List<UnusedMethodWrapper> referencedMethods = new ArrayList<>();
	private List<UnusedMethodWrapper> overrideReferences = new ArrayList<>();

	public UsageCollector(List<UnusedMethodWrapper> unusedMethods) {
		this.unusedMethods = unusedMethods;
	}

	/*
	 * enums can have constant with bodies (kind of inner classes) which themselves can hold declarations which override we need to collect
	 */
	@Override
	public boolean visit(EnumDeclaration enumDeclaration) {
		// Enum constant bodies act like anonymous subclasses of the enum. A body method with the
		// same signature as an unused method from this file keeps that method alive.
		List<EnumConstantDeclaration> enumConstants = NodeUtils.convertToTypedList(enumDeclaration.enumConstants(),
				EnumConstantDeclaration.class);
		for (EnumConstantDeclaration enumConstantDeclaration : enumConstants) {
			AnonymousClassDeclaration anonymousClassDeclaration = enumConstantDeclaration.getAnonymousClassDeclaration();
			if (anonymousClassDeclaration != null) {
				List<MethodDeclaration> methodDeclarations = NodeUtils
						.convertToTypedList(anonymousClassDeclaration.bodyDeclarations(), MethodDeclaration.class);
				// Only unused methods declared in the file that holds this enum are compared,
				// matched by the path of the compilation unit.
				CompilationUnit unitOfWork = NodeUtils.getSpecificAncestor(enumDeclaration,
						CompilationUnit.class);
				IPath workPath = unitOfWork.getJavaElement()
					.getPath();
				List<UnusedMethodWrapper> enumUnusedMethods = unusedMethods.stream()
					.filter(wrapper -> workPath.equals(wrapper.getDeclarationPath()))
					.collect(Collectors.toList());
				for (MethodDeclaration methodDeclaration : methodDeclarations) {
					IMethodBinding methodBinding = methodDeclaration.resolveBinding();
					for (UnusedMethodWrapper wrapper : enumUnusedMethods) {
						IMethodBinding wrapperBinding = wrapper.getMethodDeclaration()
							.resolveBinding();
						// Each body method records at most one wrapper, the first one that
						// matches.
						if (sameSignature(methodBinding, wrapperBinding)) {
							referencedMethods.add(wrapper);
							break;
						}
					}
				}

			}
		}
		// Returns true so that nested types and constant bodies are still visited.
		return true;
	}

	@Override
	public boolean visit(AnonymousClassDeclaration anonymousClassDeclaration) {
		// Anonymous classes are checked against their supertypes the same way named types are.
		ITypeBinding typeBinding = anonymousClassDeclaration.resolveBinding();
		collectTypeReferences(typeBinding);
		return true;
	}

	@Override
	public boolean visit(TypeDeclaration typeDeclaration) {
		ITypeBinding typeBinding = typeDeclaration.resolveBinding();
		collectTypeReferences(typeBinding);
		return true;
	}

	/**
	 * Marks unused methods declared in any supertype of the given type when this type declares a
	 * method with the same signature. Also marks superclass methods that implement an interface
	 * method for this type.
	 */
	private void collectTypeReferences(ITypeBinding typeBinding) {
		List<ITypeBinding> superClasses = AnnotationMatcher.getSuperClasses(typeBinding);
		List<ITypeBinding> superInterfaces = AnnotationMatcher.getSuperInterfaces(typeBinding);
		// Supertypes are erased before taking their names, so List<String> contributes
		// "java.util.List".
		List<String> extendedTypes = superClasses
			.stream()
				.map(ITypeBinding::getErasure)
				.map(ITypeBinding::getQualifiedName)
				.collect(Collectors.toList());
		List<String> implementedInterfaces = superInterfaces
			.stream()
				.map(ITypeBinding::getErasure)
				.map(ITypeBinding::getQualifiedName)
				.collect(Collectors.toList());

		List<UnusedMethodWrapper> extendsMethods = unusedMethods.stream()
			.filter(m -> {
				ITypeBinding declaring = ((AbstractTypeDeclaration) m.getMethodDeclaration()
					.getParent()).resolveBinding();
				// Generic declaring types are erased too, so both sides of isContentOfTypes compare
				// raw names.
				if (declaring.isGenericType()) {
					declaring = declaring.getErasure();
				}
				return AnnotationMatcher.isContentOfTypes(declaring, extendedTypes);
			})
			.collect(Collectors.toList());
		List<UnusedMethodWrapper> implementsMethods = unusedMethods.stream()
			.filter(m -> {
				ITypeBinding declaring = ((AbstractTypeDeclaration) m.getMethodDeclaration()
					.getParent()).resolveBinding();
				if (declaring.isGenericType()) {
					declaring = declaring.getErasure();
				}
				return AnnotationMatcher.isContentOfTypes(declaring, implementedInterfaces);
			})
			.collect(Collectors.toList());

		// Holds only the methods each supertype declares itself, not the ones it inherits.
		List<IMethodBinding> superInterfaceMethodBindings = superInterfaces.stream()
				.flatMap(anInterface -> Arrays.stream(anInterface.getDeclaredMethods()))
				.collect(Collectors.toList());
		List<IMethodBinding> superClassMethodsBindings = superClasses.stream()
				.flatMap(superClass -> Arrays.stream(superClass.getDeclaredMethods()))
				.collect(Collectors.toList());

		// A wrapper can be added more than once across both calls. removeAll on the caller side
		// removes every occurrence, so duplicates do no harm.
		collectDeclaredReferences(typeBinding, extendsMethods);
		collectDeclaredReferences(typeBinding, implementsMethods);

		// Override references are only collected when this type implements at least one interface.
		if (!superInterfaces.isEmpty()) {
			collectOverrideReferences(extendsMethods, superInterfaceMethodBindings, superClassMethodsBindings);
		}
	}

	private void collectDeclaredReferences(ITypeBinding typeBinding, List<UnusedMethodWrapper> relatedMethods) {
		for (IMethodBinding methodBinding : typeBinding.getDeclaredMethods()) {
			for (UnusedMethodWrapper superClassWrapper : relatedMethods) {
				IMethodBinding candidateSuperClassBinding = superClassWrapper.getMethodDeclaration()
					.resolveBinding();
				if (sameSignature(methodBinding, candidateSuperClassBinding)) {
					referencedMethods.add(superClassWrapper);
					break;
				}
			}
		}
	}

	/**
	 * method overrides from super class have only overridden if they overridden interface methods,
	 * all overridden method from interfaces which implemented as primary methods of this class are not relevant to track
	 * 
	 * @param extendsMethods method declaration which are extends from any implemented interface
	 * @param superInterfacesMethodDeclaration method declarations from any implemented interface
	 * @param superClassMethodDeclarations method declarations from any super class
	 */
	private void collectOverrideReferences(List<UnusedMethodWrapper> extendsMethods,
			List<IMethodBinding> superInterfacesMethodDeclaration,
			List<IMethodBinding> superClassMethodDeclarations) {
		// An unused superclass method is recorded once for every interface method whose signature
		// it shares. In that case the inherited method implements the interface for this type.
		for (IMethodBinding specificMethodBinding : superClassMethodDeclarations) {
			for (UnusedMethodWrapper extendsWrapper : extendsMethods) {
				IMethodBinding extendsBinding = extendsWrapper.getMethodDeclaration()
					.resolveBinding();
				if (!sameSignature(specificMethodBinding, extendsBinding)) {
					continue;
				}
				for (IMethodBinding superInterfaceMethodBinding : superInterfacesMethodDeclaration) {
					if (sameSignature(specificMethodBinding, superInterfaceMethodBinding)) {
						overrideReferences.add(extendsWrapper);
					}
				}

			}

		}
	}

	/**
	 * Compares the name, the parameter count and the parameter types only. Return and declaring
	 * types are ignored. Parameterized types are erased, so m(List<String>) and m(List<Integer>)
	 * are equal.
	 */
	private boolean sameSignature(IMethodBinding first, IMethodBinding second) {
		if (!first.getName()
			.equals(second.getName())) {
			return false;
		}
		ITypeBinding[] firstParameterTypes = first.getParameterTypes();
		ITypeBinding[] secondParameterTypes = second.getParameterTypes();
		if (firstParameterTypes.length != secondParameterTypes.length) {
			return false;
		}
		for (int i = 0; i < firstParameterTypes.length; i++) {
			ITypeBinding firstTypeBinding = firstParameterTypes[i];
			if (firstTypeBinding.isParameterizedType())
				firstTypeBinding = firstTypeBinding.getErasure();
			ITypeBinding secondTypeBinding = secondParameterTypes[i];
			if (secondTypeBinding.isParameterizedType())
				secondTypeBinding = secondTypeBinding.getErasure();
			if (firstTypeBinding.isTypeVariable() || secondTypeBinding.isTypeVariable()) {
				// a type variable on either side counts as a match; the later parameters are still compared
				continue;
			}
			if (!AnnotationMatcher.isSameType(firstTypeBinding, secondTypeBinding)) {
				return false;
			}
		}

		// Two methods with equal names and no parameters match.
		return true;
	}

	public List<UnusedMethodWrapper> getReferencedMethods() {
		return referencedMethods;
	}

	public List<UnusedMethodWrapper> getOverrideReferences() {
		return overrideReferences;
	}
}
