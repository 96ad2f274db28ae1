package eu.zaldevex.core;

import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaModelException;

/**
 * Tells which assertion class a project offers for assertThrows: Jupiter's
 * Assertions when it is on the class path, else JUnit 4's Assert.
 */
public class JUnitConfiguration {

	private static final String JUPITER_ASSERTIONS = "org.junit.jupiter.api.Assertions"; //$NON-NLS-1$
	private static final String JUNIT4_ASSERT = "org.junit.Assert"; //$NON-NLS-1$

	private boolean jupiterPresent;

	/**
	 * Looks the Jupiter assertions class up in the given project; an error of the
	 * Java model counts as not found.
	 */
	public void load(IJavaProject project) {
		try {
			jupiterPresent = project.findType(JUPITER_ASSERTIONS) != null;
		} catch (JavaModelException e) {
			jupiterPresent = false;
		}
	}

	/**
	 * @return the qualified name of the class that declares assertThrows
	 */
	public String getAssertionsClassName() {
		return jupiterPresent ? JUPITER_ASSERTIONS : JUNIT4_ASSERT;
	}
}
