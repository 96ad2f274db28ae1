package eu.zaldevex.rules.api;

import java.io.IOException;
import java.util.function.Predicate;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.rewrite.ASTRewrite;
import org.osgi.framework.Version;

/**
 * Base of every rule: names the visitor that does the work, the rule id and the
 * descriptor, and applies the visitor to a compilation unit.
 *
 * @param <T>
 *            the visitor that carries out the rule
 */
public abstract class AbstractRule<T extends AbstractASTRuleVisitor> {

	/**
	 * The visitor class; the default {@link #createRefactoringTask()} calls its
	 * public no-arg constructor.
	 */
	protected Class<T> ruleClass;

	/**
	 * The rule id, the key that resolvers pass to the descriptor lookup.
	 */
	protected String ruleName;

	/**
	 * The rule's descriptor: name, description, remediation time and tags.
	 */
	protected RuleDescriptor descriptor;

	/**
	 * @return the lowest Java source level the rule applies to, e.g. "1.8"
	 */
	protected abstract String getMinimumJavaVersion();

	/**
	 * Creates the visitor through the public no-arg constructor of
	 * {@link #ruleClass} and hands it this rule's context.
	 *
	 * @return a new visitor
	 */
	protected AbstractASTRuleVisitor createRefactoringTask() {
		try {
			T task = ruleClass.getConstructor()
				.newInstance();
			task.setContext(RuleUtils.createContext(this));
			return task;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * @return the library the rule needs, or "" when it needs none
	 */
	public String getRequirementText() {
		return ""; //$NON-NLS-1$
	}

	/**
	 * @return true when the project's source level is at least
	 *         {@link #getMinimumJavaVersion()}
	 */
	public boolean isApplicable(IJavaProject project) {
		String sourceLevel = project.getOption(JavaCore.COMPILER_SOURCE, true);
		return JavaCore.compareJavaVersions(sourceLevel, getMinimumJavaVersion()) >= 0;
	}

	/**
	 * Reads the version from the manifest of the archive that holds the given
	 * type (Implementation-Version, else Bundle-Version) and tests it.
	 *
	 * @return the predicate's answer; false when the type, the manifest or a
	 *         readable version is missing
	 */
	protected boolean isLibraryVersionSatisfied(IJavaProject project, String fullyQualifiedTypeName,
			Predicate<Version> versionPredicate) {
		try {
			IType type = project.findType(fullyQualifiedTypeName);
			if (type == null) {
				return false;
			}
			IPackageFragmentRoot root = (IPackageFragmentRoot) type.getAncestor(IJavaElement.PACKAGE_FRAGMENT_ROOT);
			try (JarFile jarFile = new JarFile(root.getPath()
				.toFile())) {
				Manifest manifest = jarFile.getManifest();
				if (manifest == null) {
					return false;
				}
				Attributes attributes = manifest.getMainAttributes();
				String version = attributes.getValue("Implementation-Version"); //$NON-NLS-1$
				if (version == null) {
					version = attributes.getValue("Bundle-Version"); //$NON-NLS-1$
				}
				if (version == null) {
					return false;
				}
				return versionPredicate.test(Version.parseVersion(version));
			}
		} catch (JavaModelException | IOException | IllegalArgumentException e) {
			return false;
		}
	}

	/**
	 * Runs the rule on a unit: creates an {@link ASTRewrite} on its AST, lets the
	 * unit accept the visitor and returns the rewrite holding the edits.
	 *
	 * @param astRoot
	 *            the unit to refactor
	 * @return the rewrite; turn it into a text edit with rewriteAST
	 */
	public ASTRewrite apply(CompilationUnit astRoot) {
		ASTRewrite rewrite = ASTRewrite.create(astRoot.getAST());
		AbstractASTRuleVisitor task = createRefactoringTask();
		task.setASTRewrite(rewrite);
		astRoot.accept(task);
		return task.getASTRewrite();
	}

	/**
	 * @return the rule id
	 */
	public String getRuleName() {
		return ruleName;
	}

	/**
	 * @return the rule's descriptor
	 */
	public RuleDescriptor getDescriptor() {
		return descriptor;
	}
}
