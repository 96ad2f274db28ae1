package eu.zaldevex.core;

import eu.zaldevex.i18n.Messages;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IPath;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.dom.ExpressionStatement;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.ltk.core.refactoring.DocumentChange;
import org.eclipse.text.edits.DeleteEdit;
import org.eclipse.text.edits.MultiTextEdit;

/**
 * This is a {@link eu.zaldevex.rules.api.AbstractRule} implementation for the RemoveUnusedFields rule object.
 *
 */
public class RemoveUnusedFieldsRule
	extends eu.zaldevex.rules.api.AbstractRule<RemoveUnusedFieldsRefactoring> {

	/**
	 * This is the caller's list, stored without copying. removeElement and addElement change it,
	 * and so does the refactoring, which gets the same reference.
	 */
	private List<UnusedFieldWrapper> fields;

	public RemoveUnusedFieldsRule(List<UnusedFieldWrapper> fields) {
		this.ruleClass = RemoveUnusedFieldsRefactoring.class;
		this.ruleName = "RemoveUnusedFields"; //$NON-NLS-1$
		this.descriptor = new eu.zaldevex.rules.api.RuleDescriptor(
			Messages.RemoveUnusedFieldsRule_name,
			Messages.RemoveUnusedFieldsRule_description,
			Duration.ofMinutes(2),
			Arrays.asList(eu.zaldevex.rules.api.RuleTag.JAVA_1_1, eu.zaldevex.rules.api.RuleTag.READABILITY, eu.zaldevex.rules.api.RuleTag.CODING_CONVENTIONS));
		this.fields = fields;
	}

	@Override
	protected String getMinimumJavaVersion() {
		return "1.1"; //$NON-NLS-1$
	}

	@Override
	protected eu.zaldevex.rules.api.AbstractASTRuleVisitor createRefactoringTask() {
		RemoveUnusedFieldsRefactoring refactoring = new RemoveUnusedFieldsRefactoring(fields);
		refactoring.setContext(eu.zaldevex.rules.api.RuleUtils.createContext(this));
		return refactoring;
	}
	
	/**
	 * Prepare the result of computation as a map of {@link DocumentChange}s
	 * 
	 * @return a map of maps
	 */
	public Map<UnusedElement, Map<ICompilationUnit, DocumentChange>> computeChanges() throws JavaModelException {
		// Each field becomes a key. Fields that are equal collapse into one entry, and the last
		// one put wins.
		Map<UnusedElement, Map<ICompilationUnit, DocumentChange>> elementsMap = new HashMap<>();
		for (UnusedFieldWrapper field : fields) {
			elementsMap.put(field, createChanges(field));
		}
		return elementsMap;
	}

	private Map<ICompilationUnit, DocumentChange> createChanges(UnusedFieldWrapper field) throws JavaModelException {
		List<ICompilationUnit> units = field.getAffectedUnits();
		Map<ICompilationUnit, DocumentChange> map = new HashMap<>();
		for(ICompilationUnit unit : units) {
			// A unit with no text edit group gets no entry in the returned map.
			if(field.getTextEditGroup(unit).isEmpty()) {
				continue;
			}
			VariableDeclarationFragment frag = field.getFragment();
			FieldDeclaration parent = (FieldDeclaration) frag.getParent();
			DocumentChange documentChange = DocumentChanges.createDocumentChange(unit);
			// A MultiTextEdit root lets several DeleteEdits sit side by side. Adding an edit that
			// overlaps another throws MalformedTreeException.
			documentChange.setEdit(new MultiTextEdit());
			addFieldDeletionEdits(field, unit, frag, documentChange, parent);
			// Only references outside the declaring file are handled here. References inside it
			// are deleted by addFieldDeletionEdits.
			field.getReferences()
				.stream()
				.filter(ref -> !this.isSamePath(((ICompilationUnit) ref.getCompilationUnit()
						.getJavaElement())
						.getPath(), field.getDeclarationPath()))
					.forEach(ref -> {
						// A reference contributes deletions only to the change of the unit it
						// lives in.
						if(this.isSameFile(unit, (ICompilationUnit)ref.getCompilationUnit()
								.getJavaElement())) {
							List<ExpressionStatement> referenceStatements = ref.getReferenceStatements();
							for(ExpressionStatement statement : referenceStatements) {
								documentChange.addEdit(new DeleteEdit(statement.getStartPosition(), statement.getLength()));
							}
						}
					});
			documentChange.setTextType("java"); //$NON-NLS-1$
			map.put(unit, documentChange);
		}
		return map;

	}

	/**
	 * 
	 * Deletion edits for the field; only add then if this is the compilation unit
	 * where the field is defined
	 */
	private void addFieldDeletionEdits(UnusedFieldWrapper field, ICompilationUnit unit, VariableDeclarationFragment frag, DocumentChange documentChange,
		FieldDeclaration parent) {
		int start;
		int length;
		// With several fragments, for example "int a, b;", only the fragment is removed, with one
		// separator. Otherwise the whole declaration goes.
		List<VariableDeclarationFragment> fragments = eu.zaldevex.rules.api.NodeUtils.convertToTypedList(parent.fragments(),
				VariableDeclarationFragment.class);
		int index = fragments.indexOf(frag);
		if (index < fragments.size() - 1) {
			// not the last one: up to the next fragment
			start = frag.getStartPosition();
			length = fragments.get(index + 1).getStartPosition() - start;
		} else if (index > 0) {
			// the last of several: from the end of the previous fragment
			VariableDeclarationFragment previous = fragments.get(index - 1);
			start = previous.getStartPosition() + previous.getLength();
			length = frag.getStartPosition() + frag.getLength() - start;
		} else {
			start = parent.getStartPosition();
			length = parent.getLength();
		}
		// Nothing is added unless this unit is where the field is declared. Its same-file
		// reference statements are deleted there as well.
		if (this.isSamePath(unit.getPath(), field.getDeclarationPath())) {
			documentChange.addEdit(new DeleteEdit(start, length));
			field.getReferenceStatements()
				.forEach(e -> {
					documentChange.addEdit(new DeleteEdit(e.getStartPosition(), e.getLength()));
				});
		}
	}

	private boolean isSameFile(ICompilationUnit unit, ICompilationUnit elementUnit) {
		return isSamePath(elementUnit.getPath(), unit.getPath());
	}

	private boolean isSamePath(IPath path, IPath otherPath) {
		return path.equals(otherPath);
	}
	
	/**
	 * Removes an element from the list of changes to apply
	 * @param element
	 */
	public void removeElement(UnusedElement element) {
		// This relies on equals, so an element not in the list is ignored.
		this.fields.remove(element);
	}
	
	/**
	 * Adds an element to the list of changes to apply
	 * @param element
	 */
	public void addElement(UnusedElement element) {
		// Elements of any other type are silently ignored.
		if(element instanceof UnusedFieldWrapper) {
			this.fields.add((UnusedFieldWrapper)element);
		}
	}

}
