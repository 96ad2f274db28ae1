package eu.zaldevex.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.AnonymousClassDeclaration;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.ImportDeclaration;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.Name;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;

import eu.zaldevex.rules.api.AbstractASTRuleVisitor;
import eu.zaldevex.rules.api.NodeUtils;
import eu.zaldevex.rules.api.SimpleNameCollector;

public class FieldRenameVisitor extends AbstractASTRuleVisitor {

	/**
	 * Maps RenameFieldOptions keys to flags; the check methods treat a missing key as disabled.
	 */
	private Map<String, Boolean> options = new HashMap<>();

	private CompilationUnit compilationUnit;
	private List<FieldRenameCandidate> renames = new ArrayList<>();

	/**
	 * Caches the simple names found under each parent node so that several fields of the same type
	 * scan it only once per unit.
	 */
	private Map<ASTNode, List<SimpleName>> simpleNamesByNode = new HashMap<>();
	/**
	 * Holds new names already chosen inside the current top-level type, so that two fields cannot
	 * be given the same name.
	 */
	private List<String> declaredNames = new ArrayList<>();

	private Set<ICompilationUnit> modifiedUnits = new HashSet<>();
	private IJavaProject javaProject;

	private List<FieldRenameCandidate> todoRenames = new ArrayList<>();

	private FieldReferenceFinder fieldFinder;

	public FieldRenameVisitor(IJavaElement[] scope) {
		fieldFinder = new FieldReferenceFinder(scope);
		resetOptions();
	}

	public void resetOptions() {
		options.clear();
		options.put(RenameFieldOptions.PUBLIC_OPTION, true);
		options.put(RenameFieldOptions.PACKAGE_PROTECTED_OPTION, true);
		options.put(RenameFieldOptions.PROTECTED_OPTION, true);
		options.put(RenameFieldOptions.PRIVATE_OPTION, false);

		options.put(RenameFieldOptions.UPPERCASE_AFTER_DOLLAR_OPTION, true);
		options.put(RenameFieldOptions.UPPERCASE_AFTER_UNDERSCORE_OPTION, true);
		options.put(RenameFieldOptions.ADD_TODO_OPTION, false);

	}

	/**
	 * Merges the given entries into the current options. Keys not in the argument keep their
	 * previous values, including the defaults.
	 */
	public void setOptions(Map<String, Boolean> options) {
		this.options.putAll(options);
	}

	@Override
	public boolean visit(CompilationUnit compilationUnit) {
		this.compilationUnit = compilationUnit;
		// The project is taken from the first unit visited and never updated afterwards.
		if (this.javaProject == null) {
			this.javaProject = compilationUnit.getJavaElement()
				.getJavaProject();
		}
		super.visit(compilationUnit);
		return true;
	}

	@Override
	public void endVisit(CompilationUnit compilationUnit) {
		// The cache is keyed by AST nodes of the current unit, so it is cleared when the unit
		// ends.
		simpleNamesByNode.clear();
		super.endVisit(compilationUnit);
	}

	public boolean visit(TypeDeclaration typeDeclaration) {
		// Returning false skips the whole interface body, so interface fields and types nested in
		// interfaces are not examined.
		return !typeDeclaration.isInterface();
	}

	public void endVisit(TypeDeclaration typeDeclaration) {
		// The chosen names are kept across member types and cleared only when a top-level type
		// ends. As a result, a nested class and its outer class share one set of new names.
		if (!typeDeclaration.isMemberTypeDeclaration()) {
			declaredNames.clear();
		}
	}

	public boolean visit(AnonymousClassDeclaration anonymousClassDeclaration) {
		// Fields inside anonymous class bodies are never visited.
		return false;
	}

	/**
	 * Always returns true, so nodes under the declaration are still visited even when its fields
	 * are skipped.
	 */
	public boolean visit(FieldDeclaration fieldDeclaration) {

		if (hasExcludedModifier(fieldDeclaration)) {
			return true;
		}
		if (!hasPlainType(fieldDeclaration)) {
			return true;
		}

		NodeUtils.convertToTypedList(fieldDeclaration.fragments(), VariableDeclarationFragment.class)
			.forEach(fragment -> {
				SimpleName simpleName = fragment.getName();
				String identifier = simpleName.getIdentifier();
				// Fragments that are already lower camel case are left alone.
				if (!IdentifierNames.isLowerCamelCase(identifier)) {
					boolean allowUppercaseAfterDollar = isUppercaseAfterDollarEnabled();
					boolean allowUppercaseAfterUnderscore = isUppercaseAfterUnderscoreEnabled();
					Optional<String> newNameOptional = IdentifierNames.toIdentifier(identifier,
							allowUppercaseAfterDollar, allowUppercaseAfterUnderscore);
					if (newNameOptional.isPresent() && !isNameTaken(newNameOptional.get(), fieldDeclaration)) {
						String newName = newNameOptional.get();
						// The declaring unit is marked before the search, so it stays marked even
						// when the binding cannot be resolved and no candidate is added.
						markModified((ICompilationUnit) compilationUnit.getJavaElement());
						fieldFinder.searchReferences(fragment)
							.ifPresent(references -> {
								markAllModified(fieldFinder.getModifiedUnits());
								renames.add(new FieldRenameCandidate(compilationUnit, references, fragment, newName));
								declaredNames.add(newName);
							});
					} else {
						if (isAddTodoEnabled()) {
							FieldRenameCandidate todoRename = new FieldRenameCandidate(compilationUnit,
									Collections.emptyList(), fragment, fragment.getName()
										.getIdentifier());
							todoRenames.add(todoRename);
						}

					}
				}
			});

		return true;
	}

	/**
	 * Fields whose type cannot be resolved, or whose type binding name contains a dollar sign, are
	 * skipped.
	 */
	private boolean hasPlainType(FieldDeclaration fieldDeclaration) {
		Type type = fieldDeclaration.getType();
		ITypeBinding binding = type.resolveBinding();
		if (binding == null) {
			return false;
		}
		return !StringUtils.contains(binding.getName(), "$"); //$NON-NLS-1$
	}

	/**
	 * Each access level can be switched off by its option. Fields that are both static and final
	 * are always skipped, whatever the options say.
	 */
	private boolean hasExcludedModifier(FieldDeclaration fieldDeclaration) {
		List<Modifier> modifiers = NodeUtils.convertToTypedList(fieldDeclaration.modifiers(), Modifier.class);
		if (DeclarationUtils.getVisibility(fieldDeclaration) == AccessModifier.PACKAGE_PRIVATE && !isPackageProtectedEnabled()) {
			return true;
		}

		if (NodeUtils.hasModifier(modifiers, Modifier::isPublic) && !isPublicEnabled()) {
			return true;
		}

		if (NodeUtils.hasModifier(modifiers, Modifier::isProtected) && !isProtectedEnabled()) {
			return true;
		}

		if (NodeUtils.hasModifier(modifiers, Modifier::isPrivate) && !isPrivateEnabled()) {
			return true;
		}

		if (NodeUtils.hasModifier(modifiers, Modifier::isStatic) && NodeUtils.hasModifier(modifiers, Modifier::isFinal)) {
			return true;
		}
		return false;
	}

	/**
	 * Checks in order: names already chosen in this top-level type, any simple name used anywhere
	 * in the declaring type, names taken in the directly enclosing type when the declaring type is
	 * a member type, and static imports whose name is a simple name.
	 */
	private boolean isNameTaken(String newName, FieldDeclaration fieldDeclaration) {
		if (declaredNames.contains(newName)) {
			return true;
		}

		ASTNode parent = fieldDeclaration.getParent();
		List<SimpleName> simpleNames = getSimpleNames(parent);
		if (containsName(simpleNames, newName)) {
			return true;
		}

		if (parent.getNodeType() == ASTNode.TYPE_DECLARATION) {
			TypeDeclaration typeDecl = (TypeDeclaration) parent;
			if (typeDecl.isMemberTypeDeclaration()) {
				ASTNode typeParent = typeDecl.getParent();
				if (ASTNode.TYPE_DECLARATION == typeParent.getNodeType()
						&& IdentifierNames.isNameTaken((TypeDeclaration) typeParent, newName)) {
					return true;
				}
			}
		}

		return NodeUtils.convertToTypedList(compilationUnit.imports(), ImportDeclaration.class)
			.stream()
			.filter(ImportDeclaration::isStatic)
			.map(ImportDeclaration::getName)
			.filter(Name::isSimpleName)
			.anyMatch(name -> ((SimpleName) name).getIdentifier()
				.equals(newName));

	}

	private boolean containsName(List<SimpleName> simpleNames, String name) {
		return simpleNames.stream()
			.map(SimpleName::getIdentifier)
			.anyMatch(name::equals);
	}

	/**
	 * Collects the names through SimpleNameCollector once per node; later calls for the same node
	 * within the unit return the cached list.
	 */
	private List<SimpleName> getSimpleNames(ASTNode node) {
		if (simpleNamesByNode.containsKey(node)) {
			return simpleNamesByNode.get(node);
		}
		SimpleNameCollector simpleNameCollector = new SimpleNameCollector();
		node.accept(simpleNameCollector);
		List<SimpleName> simpleNames = simpleNameCollector.getSimpleNames();
		simpleNamesByNode.put(node, simpleNames);
		return simpleNames;
	}

	private void markModified(ICompilationUnit icu) {
		modifiedUnits.add(icu);
	}

	private void markAllModified(Set<ICompilationUnit> icus) {
		icus.forEach(this::markModified);
	}

	public Set<ICompilationUnit> getModifiedUnits() {
		return modifiedUnits;
	}

	public List<FieldRenameCandidate> getRenames() {
		return renames;
	}

	public List<FieldRenameCandidate> getTodoRenames() {
		return todoRenames;
	}

	public void setRenamePublic(boolean renamePublic) {
		options.put(RenameFieldOptions.PUBLIC_OPTION, renamePublic);
	}

	public void setRenameProtected(boolean renameProtected) {
		options.put(RenameFieldOptions.PROTECTED_OPTION, renameProtected);
	}

	public void setRenamePackageProtected(boolean renamePackageProtected) {
		options.put(RenameFieldOptions.PACKAGE_PROTECTED_OPTION, renamePackageProtected);
	}

	public void setRenamePrivate(boolean renamePrivate) {
		options.put(RenameFieldOptions.PRIVATE_OPTION, renamePrivate);
	}

	public void setUppercaseAfterDollar(boolean uppercaseAfterDollar) {
		options.put(RenameFieldOptions.UPPERCASE_AFTER_DOLLAR_OPTION, uppercaseAfterDollar);
	}

	public void setUppercaseAfterUnderscore(boolean uppercaseAfterUnderscore) {
		options.put(RenameFieldOptions.UPPERCASE_AFTER_UNDERSCORE_OPTION, uppercaseAfterUnderscore);
	}

	public void setAddTodo(boolean addTodo) {
		options.put(RenameFieldOptions.ADD_TODO_OPTION, addTodo);
	}

	/**
	 * Each option check counts an absent key as false, so an options map without an entry disables
	 * that feature.
	 */
	private boolean isPublicEnabled() {
		if (options.containsKey(RenameFieldOptions.PUBLIC_OPTION)
				&& options.get(RenameFieldOptions.PUBLIC_OPTION)) {
			return true;
		}
		return false;
	}

	private boolean isPackageProtectedEnabled() {
		if (options.containsKey(RenameFieldOptions.PACKAGE_PROTECTED_OPTION)
				&& options.get(RenameFieldOptions.PACKAGE_PROTECTED_OPTION)) {
			return true;
		}
		return false;
	}

	private boolean isProtectedEnabled() {
		if (options.containsKey(RenameFieldOptions.PROTECTED_OPTION)
				&& options.get(RenameFieldOptions.PROTECTED_OPTION)) {
			return true;
		}
		return false;
	}

	private boolean isPrivateEnabled() {
		if (options.containsKey(RenameFieldOptions.PRIVATE_OPTION)
				&& options.get(RenameFieldOptions.PRIVATE_OPTION)) {
			return true;
		}
		return false;
	}

	private boolean isUppercaseAfterDollarEnabled() {
		if (options.containsKey(RenameFieldOptions.UPPERCASE_AFTER_DOLLAR_OPTION)
				&& options.get(RenameFieldOptions.UPPERCASE_AFTER_DOLLAR_OPTION)) {
			return true;
		}
		return false;
	}

	private boolean isUppercaseAfterUnderscoreEnabled() {
		if (options.containsKey(RenameFieldOptions.UPPERCASE_AFTER_UNDERSCORE_OPTION)
				&& options.get(RenameFieldOptions.UPPERCASE_AFTER_UNDERSCORE_OPTION)) {
			return true;
		}
		return false;
	}

	private boolean isAddTodoEnabled() {
		if (options.containsKey(RenameFieldOptions.ADD_TODO_OPTION)
				&& options.get(RenameFieldOptions.ADD_TODO_OPTION)) {
			return true;
		}
		return false;
	}

}
