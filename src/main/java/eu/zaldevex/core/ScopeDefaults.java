package eu.zaldevex.core;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;

/**
 * The default scope of the reference searches: the whole workspace.
 */
public final class ScopeDefaults {

	private ScopeDefaults() {
		// Helper class
	}

	/**
	 * @return the Java projects of the workspace; empty when they cannot be read
	 */
	public static IJavaElement[] getDefaultScope() {
		try {
			return JavaCore.create(ResourcesPlugin.getWorkspace()
				.getRoot())
				.getJavaProjects();
		} catch (JavaModelException e) {
			return new IJavaElement[0];
		}
	}
}
