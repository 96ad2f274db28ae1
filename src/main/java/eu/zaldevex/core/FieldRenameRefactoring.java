package eu.zaldevex.core;

import eu.zaldevex.i18n.Messages;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;

import eu.zaldevex.rules.api.CompilationUnitFactory;

public class FieldRenameRefactoring {

	public static final String PROJECT_SCOPE_OPTION = Messages.RenameFieldsRuleWizardPageModel_scopeOption_project;

	private IJavaProject project;
	private FieldRenameVisitor fieldRenameVisitor;

	public FieldRenameRefactoring(IJavaProject javaProject, String scope) {
		this.project = javaProject;
		IJavaElement[] scopeElements = resolveScope(scope);
		this.fieldRenameVisitor = new FieldRenameVisitor(scopeElements);
	}

	private IJavaElement[] resolveScope(String scope) {
		// Only an exact match with the localized project option selects the project; any other
		// string, including null, falls back to the default scope.
		if (PROJECT_SCOPE_OPTION.equals(scope)) {
			return new IJavaElement[] { project };
		}
		return ScopeDefaults.getDefaultScope();
	}

	/**
	 * Returns the first non-OK status from a unit, which can only be WARNING for a unit from
	 * another project. Cancellation is checked only after a unit has been visited, and each
	 * visited unit advances the monitor by one.
	 */
	public int renameInUnits(List<ICompilationUnit> icus, Map<String, Boolean> options, SubMonitor subMonitor) {
		fieldRenameVisitor.setOptions(options);
		for (ICompilationUnit icu : icus) {
			int accept = visitUnit(fieldRenameVisitor, icu);

			if (accept != IStatus.OK) {
				return accept;
			}

			if (subMonitor.isCanceled()) {
				return IStatus.CANCEL;
			}

			subMonitor.worked(1);
		}
		return IStatus.OK;
	}

	/**
	 * Stops at the first unit from another project and returns WARNING. Units before it have
	 * already been visited, so their results remain in the visitor.
	 */
	public int renameUntilProjectChange(List<ICompilationUnit> icus, Map<String, Boolean> options) {
		fieldRenameVisitor.setOptions(options);
		for (ICompilationUnit icu : icus) {
			int accept = visitUnit(fieldRenameVisitor, icu);

			if (accept == IStatus.WARNING) {
				return accept;
			}

		}
		return IStatus.OK;
	}

	private int visitUnit(FieldRenameVisitor fieldRenameVisitor, ICompilationUnit icu) {

		// Units from other projects are neither parsed nor visited.
		if (!icu.getJavaProject()
			.equals(project)) {
			return IStatus.WARNING;
		}

		CompilationUnitFactory.parse(icu)
			.accept(fieldRenameVisitor);

		return IStatus.OK;
	}

	public List<FieldRenameCandidate> getRenames() {
		return fieldRenameVisitor.getRenames();
	}

	public List<FieldRenameCandidate> getTodoRenames() {
		return fieldRenameVisitor.getTodoRenames();
	}

	public Set<ICompilationUnit> getModifiedUnits() {
		return fieldRenameVisitor.getModifiedUnits();
	}
}
