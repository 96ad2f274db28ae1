/*
 * Visitor that sorts the class and interface declarations of one compilation unit into removable
 * local classes, private member types, and other candidates that still need a reference search.
 * Traversal must start at the CompilationUnit, which records the unit and its name; if
 * NameReferenceVisitor reports a match there, no type in the unit is visited. A recorded type
 * returns false, so its nested types are not collected separately, while a kept type returns true
 * so its nested types are still examined.
 */
package eu.zaldevex.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.AbstractTypeDeclaration;
import org.eclipse.jdt.core.dom.AnonymousClassDeclaration;
import org.eclipse.jdt.core.dom.BodyDeclaration;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.TypeDeclarationStatement;

import eu.zaldevex.rules.api.NodeUtils;

/**
 * Collects type declarations that are kept private or local and candidates for
 * other public types.
 */
public class TypeCollector extends ASTVisitor {

	private CompilationUnit compilationUnit;
	private String unitName;
	private Map<String, Boolean> options;
	private List<TypeFinding> privateTypes = new ArrayList<>();
	private List<TypeFinding> localTypes = new ArrayList<>();
	private List<TypeCandidate> publicTypes = new ArrayList<>();

	public TypeCollector(Map<String, Boolean> options) {
		this.options = options;
	}

	public boolean visit(CompilationUnit node) {
		this.compilationUnit = node;
		this.unitName = node.getJavaElement()
			.getElementName();
		// Drops the extension, e.g. Shapes.java becomes Shapes, for comparison with top-level type
		// names.
		this.unitName = unitName.substring(0, unitName.lastIndexOf(".java")); //$NON-NLS-1$
		NameReferenceVisitor nameVisitor = new NameReferenceVisitor();
		node.accept(nameVisitor);
		return !nameVisitor.isMatched();
	}

	/*
	 * Anonymous classes are skipped.
	 */
	public boolean visit(AnonymousClassDeclaration node) {
		return false;
	}

	/**
	 * Enums and annotation types are other node classes and do not reach this method, though
	 * classes nested in them do.
	 */
	public boolean visit(TypeDeclaration typeDecl) {
		TypeDeclarationStatement localTypeDecl = NodeUtils.getSpecificAncestor(typeDecl, TypeDeclarationStatement.class);
		if (localTypeDecl != null) {
			// Local classes are skipped unless the local-classes option is true, and their usage
			// is checked only within the parent of their declaration statement.
			if (!options.getOrDefault("local-classes", false)) { //$NON-NLS-1$
				return false;
			}
			if (hasOtherDeclaration(typeDecl, localTypeDecl.getParent())) {
				return true;
			}
			TypeFinding findings = new TypeFinding(compilationUnit, AccessModifier.PRIVATE, typeDecl, false);
			localTypes.add(findings);
			return false;
		}
		if(!DeclarationUtils.isCheckEnabled(typeDecl, options)) {
			return true;
		}

		boolean primary = false;
		// A type is primary when it is top level and named like the file, e.g. class Shapes in
		// Shapes.java; a primary type sharing the file with other top-level types is kept.
		if (typeDecl.getLocationInParent() == CompilationUnit.TYPES_PROPERTY) {
			SimpleName typeName = typeDecl.getName();
			if (typeName.getIdentifier().equals(unitName)) {
				primary = true;
			}
		}
		if (primary && compilationUnit.types().size() > 1) {
			return true;
		}

		if (hasOtherDeclaration(typeDecl, compilationUnit)) {
			return true;
		}

		if (Modifier.isPrivate(typeDecl.getModifiers())) {
			TypeFinding findings = new TypeFinding(compilationUnit, AccessModifier.PRIVATE, typeDecl, false);
			privateTypes.add(findings);
			return false;
		}
		// Non-private types become candidates carrying their visibility and primary flag;
		// UnusedTypeFinder later decides by reference search whether they are unused.
		AccessModifier visibility = DeclarationUtils.getVisibility(typeDecl);
		TypeCandidate typeCandidate = new TypeCandidate(typeDecl, visibility, primary);
		publicTypes.add(typeCandidate);
		return false;
	}

	/*
	 * Returns true when the type declaration is not a safe removal candidate
	 * within the given parent node.
	 */
	private boolean hasOtherDeclaration(AbstractTypeDeclaration typeDecl, ASTNode parent) {
		// The type is kept when DeclarationUtils reports another annotation, when any member gets
		// false from hasExternalDependency, or when UsageChecker sees it used from outside or
		// inherited within parent; an empty body goes straight to the usage check.
		if (DeclarationUtils.hasOtherAnnotation(typeDecl)) {
			return true;
		}
		List<BodyDeclaration> members = NodeUtils.convertToTypedList(typeDecl.bodyDeclarations(), BodyDeclaration.class);
		for (BodyDeclaration member : members) {
			if (!hasExternalDependency(member)) {
				return true;
			}
		}
		UsageChecker usageChecker = new UsageChecker(typeDecl);
		parent.accept(usageChecker);
		return usageChecker.isExternallyUsed() || usageChecker.isInherited();
	}
	
	/**
	 * Members other than fields, methods and initializers, such as a nested class, return false,
	 * so a type containing one is always kept; suppressed fields and methods, main methods and
	 * members that AccessChecker reports as local-only also return false.
	 */
	private boolean hasExternalDependency(BodyDeclaration member) {
		if (!(member.getNodeType() == ASTNode.FIELD_DECLARATION || member.getNodeType() == ASTNode.METHOD_DECLARATION
				|| member.getNodeType() == ASTNode.INITIALIZER)) {
			return false;
		}
		if (member.getNodeType() == ASTNode.FIELD_DECLARATION
				&& SuppressionAnnotationUtil.isFieldSuppressed((FieldDeclaration) member)) {
			return false;
		}
		if (member.getNodeType() == ASTNode.METHOD_DECLARATION) {
			MethodDeclaration methodDecl = (MethodDeclaration) member;
			boolean suppressed = SuppressionAnnotationUtil.isMethodSuppressed(methodDecl);
			if (suppressed || MethodBindingUtils.isMainMethod(methodDecl)) {
				return false;
			}
		}
		AccessChecker accessChecker = new AccessChecker();
		member.accept(accessChecker);
		return !accessChecker.isLocalOnly();
	}

	public CompilationUnit getCompilationUnit() {
		return compilationUnit;
	}

	public List<TypeFinding> getLocalTypes() {
		return localTypes;
	}

	public List<TypeFinding> getPrivateTypes() {
		return privateTypes;
	}

	public List<TypeCandidate> getPublicTypes() {
		return publicTypes;
	}

}
