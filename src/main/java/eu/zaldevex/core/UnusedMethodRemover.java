/*
 * Rewrites each visited unit to delete method declarations tied to the unused methods given at
 * construction. visit(CompilationUnit) rebuilds both lookup maps for the current unit before its
 * methods are visited, so one instance can walk many units. Each removal is recorded in the
 * wrapper's edit group for the current file, so all edits made for one unused method in one file
 * share a group.
 */
package eu.zaldevex.core;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.eclipse.core.runtime.IPath;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.text.edits.TextEditGroup;

import eu.zaldevex.rules.api.AbstractASTRuleVisitor;

/**
 * Visitor based method removal.
 *
 * For each visited unit, the declarations to remove are looked up in two maps: the unused declarations of the
 * unit itself and the declarations in this unit that reference unused methods of other units.
 *
 */
public class UnusedMethodRemover extends AbstractASTRuleVisitor {

	private List<UnusedMethodWrapper> unusedMethods;
	private Map<MethodDeclaration, UnusedMethodWrapper> declarationsInUnit;
	private Map<MethodDeclaration, UnusedMethodWrapper> declarationsInOtherUnits;

	public UnusedMethodRemover(List<UnusedMethodWrapper> unusedMethods) {
		this.unusedMethods = unusedMethods;
	}

	@Override
	public boolean visit(CompilationUnit compilationUnit) {
		IPath unitPath = compilationUnit.getJavaElement()
			.getPath();

		Map<MethodDeclaration, UnusedMethodWrapper> unitDeclarations = new HashMap<>();
		Map<MethodDeclaration, UnusedMethodWrapper> otherUnitsDeclarations = new HashMap<>();

		// Matching is by unit path. A wrapper declared elsewhere contributes only those of its
		// referencing test methods that live in this unit. If one test method refers to several
		// unused methods, the last wrapper put owns the map entry.
		for (UnusedMethodWrapper unused : unusedMethods) {
			if (unused.getDeclarationPath()
				.equals(unitPath)) {
				unitDeclarations.put(unused.getMethodDeclaration(), unused);
			} else {
				unused.getTestReferences()
					.stream()
					.filter(e -> unitPath.equals(e.getJavaUnit()
						.getPath()))
					.flatMap(e -> e.getMethods()
						.stream())
					.forEach(declaration -> otherUnitsDeclarations.put(declaration, unused));
			}
		}

		this.declarationsInUnit = unitDeclarations;
		this.declarationsInOtherUnits = otherUnitsDeclarations;

		return super.visit(compilationUnit);
	}

	@Override
	public boolean visit(MethodDeclaration methodDeclaration) {
		// Own-unit declarations are checked first, so a method that is both unused and a
		// referencing test method is removed once, under its own wrapper's group.
		UnusedMethodWrapper match = findMatch(methodDeclaration, declarationsInUnit).orElse(null);
		if (match != null) {
			ICompilationUnit iCompilationUnit = (ICompilationUnit) getCompilationUnit()
				.getJavaElement();
			TextEditGroup editGroup = match.getEditGroup(iCompilationUnit);
			astRewrite.remove(methodDeclaration, editGroup);
			onRewrite();
		} else {
			UnusedMethodWrapper otherMatch = findMatch(methodDeclaration, declarationsInOtherUnits).orElse(null);
			if (otherMatch != null) {
				ICompilationUnit iCompilationUnit = (ICompilationUnit) getCompilationUnit()
					.getJavaElement();
				TextEditGroup editGroup = otherMatch.getEditGroup(iCompilationUnit);
				astRewrite.remove(methodDeclaration, editGroup);
				onRewrite();
			}
		}
		// Returning true keeps descending, so methods of nested types are checked too.
		return true;
	}

	/**
	 * Matching by resolved binding lets a declaration from another parse of the same source still
	 * match. A visited method with a null binding never matches.
	 */
	private Optional<UnusedMethodWrapper> findMatch(MethodDeclaration searchKey,
			Map<MethodDeclaration, UnusedMethodWrapper> map) {
		IMethodBinding searchKeyBinding = searchKey.resolveBinding();
		for (Map.Entry<MethodDeclaration, UnusedMethodWrapper> entry : map.entrySet()) {
			IMethodBinding declarationInMapBinding = entry.getKey()
				.resolveBinding();
			UnusedMethodWrapper value = entry.getValue();
			if (searchKeyBinding != null && searchKeyBinding.isEqualTo(declarationInMapBinding)) {
				return Optional.of(value);
			}
		}
		return Optional.empty();
	}

}
