/*
 * Holds everything needed to rename one field: the declaring fragment, the new name, the
 * references found for it, and the file path and name of the declaring unit. It also holds the
 * field's access level, read from the declaration's modifiers when the object is built. Text edit
 * groups are created lazily, one per compilation unit, through getEditGroup. The set of units that
 * have a group therefore grows as edits are requested, and getUnits lists exactly those units.
 */
package eu.zaldevex.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IPath;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.text.edits.TextEditGroup;

import eu.zaldevex.rules.api.NodeUtils;

/**
 * Type to store all information related to the renaming of a single field.
 */

public class FieldRenameCandidate {

	private List<NamedSearchMatch> references;
	private VariableDeclarationFragment fragment;
	private String newName;
	private Map<ICompilationUnit, TextEditGroup> editGroupsByUnit;

	private IPath path;
	private String unitName;

	private AccessModifier visibility;

	public FieldRenameCandidate(CompilationUnit compilationUnit, List<NamedSearchMatch> references,
			VariableDeclarationFragment fragment, String newName) {
		IJavaElement je = compilationUnit.getJavaElement();
		this.path = je.getPath();
		this.unitName = je.getElementName();
		this.references = references;
		this.fragment = fragment;
		this.newName = newName;
		this.editGroupsByUnit = new HashMap<>();
		// This must run after fragment is assigned, because computeVisibility reads it.
		this.visibility = computeVisibility();
	}

	public String getUnitName() {
		return unitName;
	}

	/**
	 * Returns null for a null fragment or for a fragment that is not directly inside a field
	 * declaration, for example a local variable. Otherwise private is checked first, then
	 * protected, then public, and no access modifier gives package-private.
	 */
	private AccessModifier computeVisibility() {
		if (fragment == null) {
			return null;
		}
		ASTNode parent = fragment.getParent();
		if (ASTNode.FIELD_DECLARATION != parent.getNodeType()) {
			return null;
		}

		FieldDeclaration fieldDecl = (FieldDeclaration) parent;
		List<Modifier> modifiers = fieldDecl.modifiers();
		AccessModifier visiblity;
		if (NodeUtils.hasModifier(modifiers, Modifier::isPrivate)) {
			visiblity = AccessModifier.PRIVATE;
		} else if (NodeUtils.hasModifier(modifiers, Modifier::isProtected)) {
			visiblity = AccessModifier.PROTECTED;

		} else if (NodeUtils.hasModifier(modifiers, Modifier::isPublic)) {
			visiblity = AccessModifier.PUBLIC;
		} else {
			visiblity = AccessModifier.PACKAGE_PRIVATE;
		}
		return visiblity;
	}

	public IPath getPath() {
		return path;
	}

	public VariableDeclarationFragment getFragment() {
		return fragment;
	}

	public List<NamedSearchMatch> getReferences() {
		return references;
	}

	public String getNewName() {
		return newName;
	}

	
	/**
	 * The first call for a unit creates a group labelled with the new name; later calls for the
	 * same unit return that same group, so all edits in one unit are collected together.
	 */
	public TextEditGroup getEditGroup(ICompilationUnit icu) {
		if (!editGroupsByUnit.containsKey(icu)) {
			TextEditGroup textEditGroup = new TextEditGroup(newName);
			editGroupsByUnit.put(icu, textEditGroup);
			return textEditGroup;
		}
		return editGroupsByUnit.get(icu);
	}

	/**
	 * This is a fresh copy of the keys. It lists only units passed to getEditGroup so far, and its
	 * order follows the hash map, not insertion.
	 */
	public List<ICompilationUnit> getUnits() {
		return new ArrayList<>(editGroupsByUnit.keySet());
	}

	public AccessModifier getVisibility() {
		return visibility;
	}

}
