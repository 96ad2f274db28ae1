package eu.zaldevex;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.felix.atomos.Atomos;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.rewrite.ASTRewrite;
import org.eclipse.jface.text.Document;
import org.osgi.framework.launch.Framework;

import eu.zaldevex.rules.api.AbstractRule;

/**
 * Runs the code in a real headless Eclipse workspace: starts it once per JVM, makes Java projects with the
 * running JDK and the test inputs' libraries on their class path, and turns Java source into parsed units.
 */
public final class TestWorkspace {

	/** Jars of the test class path that test inputs may use; they go on each project's class path. */
	private static final String[] LIBRARIES = { "junit-4", "hamcrest", "junit-jupiter-api", "opentest4j", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			"apiguardian", "spring-web", "spring-core", "slf4j-api", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			"commons-lang3", "jakarta.persistence-api" }; //$NON-NLS-1$ //$NON-NLS-2$

	private static final Pattern PACKAGE = Pattern.compile("^\\s*package\\s+([\\w.]+)\\s*;", Pattern.MULTILINE); //$NON-NLS-1$
	private static final Pattern TYPE = Pattern
		.compile("(?:class|interface|enum|record|@interface)\\s+(\\w+)"); //$NON-NLS-1$

	private static IWorkspace workspace;
	private static IJavaProject defaultProject;
	private static Framework framework;

	private TestWorkspace() {
	}

	/** Starts the OSGi framework and the workspace, once per JVM. */
	public static synchronized IWorkspace start() throws Exception {
		if (workspace == null) {
			Path tmp = Files.createTempDirectory("workspace"); //$NON-NLS-1$
			Map<String, String> config = new HashMap<>();
			config.put("org.osgi.framework.storage", tmp.resolve("framework").toString()); //$NON-NLS-1$ //$NON-NLS-2$
			config.put("osgi.instance.area", tmp.resolve("workspace").toUri().toString()); //$NON-NLS-1$ //$NON-NLS-2$
			framework = Atomos.newAtomos().newFramework(config);
			framework.start();
			workspace = ResourcesPlugin.getWorkspace();
			IWorkspaceDescription description = workspace.getDescription();
			description.setAutoBuilding(false);
			workspace.setDescription(description);
		}
		return workspace;
	}

	/** Stops the framework, for a program that ends. */
	public static synchronized void stop() throws Exception {
		if (framework != null) {
			framework.stop();
			framework.waitForStop(10000);
		}
	}

	/** The project that {@link #parse(String)} puts its units in (Java 17). */
	public static synchronized IJavaProject project() throws Exception {
		if (defaultProject == null) {
			defaultProject = createProject("test", JavaCore.VERSION_17); //$NON-NLS-1$
		}
		return defaultProject;
	}

	/** A new Java project with a source folder "src", the JDK and the test libraries. */
	public static IJavaProject createProject(String name, String compliance) throws Exception {
		IProject project = start().getRoot().getProject(name);
		project.create(null);
		project.open(null);
		IProjectDescription description = project.getDescription();
		description.setNatureIds(new String[] { JavaCore.NATURE_ID });
		project.setDescription(description, null);
		IJavaProject javaProject = JavaCore.create(project);
		IFolder src = project.getFolder("src"); //$NON-NLS-1$
		src.create(true, true, null);
		List<IClasspathEntry> entries = new ArrayList<>();
		entries.add(JavaCore.newSourceEntry(src.getFullPath()));
		String jrt = System.getProperty("java.home") + "/lib/jrt-fs.jar"; //$NON-NLS-1$ //$NON-NLS-2$
		entries.add(JavaCore.newLibraryEntry(new org.eclipse.core.runtime.Path(jrt), null, null));
		for (String jar : System.getProperty("java.class.path").split(File.pathSeparator)) { //$NON-NLS-1$
			String fileName = new File(jar).getName();
			for (String library : LIBRARIES) {
				if (fileName.startsWith(library) && fileName.endsWith(".jar")) { //$NON-NLS-1$
					entries.add(JavaCore.newLibraryEntry(new org.eclipse.core.runtime.Path(jar), null, null));
					break;
				}
			}
		}
		javaProject.setRawClasspath(entries.toArray(new IClasspathEntry[0]), null);
		javaProject.setOption(JavaCore.COMPILER_COMPLIANCE, compliance);
		javaProject.setOption(JavaCore.COMPILER_SOURCE, compliance);
		javaProject.setOption(JavaCore.COMPILER_CODEGEN_TARGET_PLATFORM, compliance);
		return javaProject;
	}

	/** Creates (or replaces) the unit of the given source in its package; the file is named after its first type. */
	public static ICompilationUnit createUnit(IJavaProject project, String source) throws Exception {
		Matcher packageMatcher = PACKAGE.matcher(source);
		String packageName = packageMatcher.find() ? packageMatcher.group(1) : ""; //$NON-NLS-1$
		Matcher typeMatcher = TYPE.matcher(source);
		typeMatcher.find();
		IPackageFragmentRoot root = project.getPackageFragmentRoot(project.getProject().getFolder("src")); //$NON-NLS-1$
		return root.createPackageFragment(packageName, true, null)
			.createCompilationUnit(typeMatcher.group(1) + ".java", source, true, null); //$NON-NLS-1$
	}

	/** Parses a unit with bindings; its {@code getJavaElement()} is the unit. */
	public static CompilationUnit parse(ICompilationUnit unit) {
		ASTParser parser = ASTParser.newParser(AST.getJLSLatest());
		parser.setSource(unit);
		parser.setResolveBindings(true);
		return (CompilationUnit) parser.createAST(null);
	}

	/** Puts the source into the default project and parses it with bindings. */
	public static CompilationUnit parse(String source) throws Exception {
		return parse(createUnit(project(), source));
	}

	/** The source of the unit after the rewrite. */
	public static String rewrite(CompilationUnit astRoot, ASTRewrite rewrite) throws Exception {
		ICompilationUnit unit = (ICompilationUnit) astRoot.getJavaElement();
		Document document = new Document(unit.getSource());
		rewrite.rewriteAST(document, unit.getOptions(true)).apply(document);
		return document.get();
	}

	/** Applies the rule to the source and returns the rewritten source. */
	public static String apply(AbstractRule<?> rule, String source) throws Exception {
		CompilationUnit astRoot = parse(source);
		return rewrite(astRoot, rule.apply(astRoot));
	}
}
