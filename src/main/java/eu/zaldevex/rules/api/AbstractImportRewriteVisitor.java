package eu.zaldevex.rules.api;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.AbstractTypeDeclaration;
import org.eclipse.jdt.core.dom.AnonymousClassDeclaration;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.ImportDeclaration;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.Name;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.rewrite.ListRewrite;

/**
 * Visitor base that adds type and static imports. Subclasses register the
 * imports they may need; {@link #createTypeName(String, ASTNode)} and
 * {@link #importedQualifier(String, ASTNode)} use the short form where the
 * import can be had, and only the imports so used are added, in the same
 * {@link #astRewrite}, when the unit ends.
 */
public abstract class AbstractImportRewriteVisitor extends AbstractASTRuleVisitor {

	private static final String JAVA_LANG = "java.lang"; //$NON-NLS-1$

	private String packageName = ""; //$NON-NLS-1$
	private final Set<String> declaredTypes = new HashSet<>();
	private final Map<String, String> importedTypes = new HashMap<>();
	private final Map<String, String> importedMembers = new HashMap<>();
	private final Set<String> onDemandImports = new HashSet<>();
	private final Set<String> staticOnDemandImports = new HashSet<>();
	private final Map<String, String> typeCandidates = new HashMap<>();
	private final Map<String, String> memberCandidates = new HashMap<>();
	private final Set<String> usedTypes = new LinkedHashSet<>();
	private final Set<String> usedMembers = new LinkedHashSet<>();

	/**
	 * Reads the unit's package, existing imports and declared types.
	 */
	@Override
	public boolean visit(CompilationUnit unit) {
		boolean visit = super.visit(unit);
		declaredTypes.clear();
		importedTypes.clear();
		importedMembers.clear();
		onDemandImports.clear();
		staticOnDemandImports.clear();
		typeCandidates.clear();
		memberCandidates.clear();
		usedTypes.clear();
		usedMembers.clear();
		packageName = unit.getPackage() == null ? "" : unit.getPackage() //$NON-NLS-1$
			.getName()
			.getFullyQualifiedName();
		for (Object object : unit.imports()) {
			ImportDeclaration declaration = (ImportDeclaration) object;
			String name = declaration.getName()
				.getFullyQualifiedName();
			if (declaration.isOnDemand()) {
				(declaration.isStatic() ? staticOnDemandImports : onDemandImports).add(name);
			} else {
				(declaration.isStatic() ? importedMembers : importedTypes).put(simpleName(name), name);
			}
		}
		unit.accept(new ASTVisitor() {
			@Override
			public boolean preVisit2(ASTNode node) {
				if (node instanceof AbstractTypeDeclaration declaration) {
					declaredTypes.add(declaration.getName()
						.getIdentifier());
				}
				return true;
			}
		});
		return visit;
	}

	/**
	 * Adds the imports that a rewrite of this unit used, then ends the unit.
	 */
	@Override
	public void endVisit(CompilationUnit unit) {
		AST ast = unit.getAST();
		ListRewrite imports = astRewrite.getListRewrite(unit, CompilationUnit.IMPORTS_PROPERTY);
		for (String type : usedTypes) {
			ImportDeclaration declaration = ast.newImportDeclaration();
			declaration.setName(ast.newName(type));
			imports.insertLast(declaration, null);
		}
		for (String member : usedMembers) {
			ImportDeclaration declaration = ast.newImportDeclaration();
			declaration.setName(ast.newName(member));
			declaration.setStatic(true);
			imports.insertLast(declaration, null);
		}
		super.endVisit(unit);
	}

	/**
	 * Registers a type import the rewrite may use; the first type registered
	 * under a simple name wins.
	 */
	protected void addImport(CompilationUnit unit, String qualifiedTypeName) {
		typeCandidates.putIfAbsent(simpleName(qualifiedTypeName), qualifiedTypeName);
	}

	/**
	 * Registers a static import ({@code pkg.Class.member}) the rewrite may use.
	 */
	protected void addStaticImport(CompilationUnit unit, String qualifiedMemberName) {
		memberCandidates.putIfAbsent(simpleName(qualifiedMemberName), qualifiedMemberName);
	}

	/**
	 * @return a new simple name when the type is visible or its registered import
	 *         can be added (which marks the import as used), else the qualified
	 *         name
	 */
	protected Name createTypeName(String qualifiedTypeName, ASTNode context) {
		AST ast = context.getAST();
		String simpleName = simpleName(qualifiedTypeName);
		String imported = importedTypes.get(simpleName);
		boolean visible;
		if (imported != null) {
			visible = imported.equals(qualifiedTypeName);
		} else if (declaredTypes.contains(simpleName)) {
			visible = qualifiedTypeName.equals(qualify(packageName, simpleName));
		} else {
			String qualifier = qualifier(qualifiedTypeName);
			visible = JAVA_LANG.equals(qualifier) || packageName.equals(qualifier) || onDemandImports.contains(qualifier);
			if (!visible && qualifiedTypeName.equals(typeCandidates.get(simpleName))) {
				usedTypes.add(qualifiedTypeName);
				visible = true;
			}
		}
		return visible ? ast.newSimpleName(simpleName) : ast.newName(qualifiedTypeName);
	}

	/**
	 * @return empty when the static member can be called by its bare name (its
	 *         import exists or is registered and marked used now), else the name
	 *         of its declaring class
	 */
	protected Optional<Name> importedQualifier(String qualifiedMemberName, ASTNode context) {
		String memberName = simpleName(qualifiedMemberName);
		String declaringClass = qualifier(qualifiedMemberName);
		if (!isDeclaredInEnclosingType(memberName, context)) {
			String imported = importedMembers.get(memberName);
			if (qualifiedMemberName.equals(imported)
					|| (imported == null && staticOnDemandImports.contains(declaringClass))) {
				return Optional.empty();
			}
			if (imported == null && qualifiedMemberName.equals(memberCandidates.get(memberName))) {
				usedMembers.add(qualifiedMemberName);
				return Optional.empty();
			}
		}
		addImport(getCompilationUnit(), declaringClass);
		return Optional.of(createTypeName(declaringClass, context));
	}

	private static boolean isDeclaredInEnclosingType(String name, ASTNode context) {
		for (ASTNode node = context; node != null; node = node.getParent()) {
			List<?> declarations;
			if (node instanceof AbstractTypeDeclaration type) {
				declarations = type.bodyDeclarations();
			} else if (node instanceof AnonymousClassDeclaration anonymous) {
				declarations = anonymous.bodyDeclarations();
			} else {
				continue;
			}
			for (Object declaration : declarations) {
				if (declaration instanceof MethodDeclaration method && name.equals(method.getName()
					.getIdentifier())) {
					return true;
				}
				if (declaration instanceof FieldDeclaration field) {
					for (Object fragment : field.fragments()) {
						if (name.equals(((VariableDeclarationFragment) fragment).getName()
							.getIdentifier())) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	private static String simpleName(String qualifiedName) {
		return qualifiedName.substring(qualifiedName.lastIndexOf('.') + 1);
	}

	private static String qualifier(String qualifiedName) {
		int index = qualifiedName.lastIndexOf('.');
		return index == -1 ? "" : qualifiedName.substring(0, index); //$NON-NLS-1$
	}

	private static String qualify(String qualifier, String simpleName) {
		return qualifier.isEmpty() ? simpleName : qualifier + '.' + simpleName;
	}
}
