/*
 * Tests the rule that adds a missing @Override, the marker its resolver reports, the resolver's
 * node filter, the rule's minimum Java version and the lookup of descriptors by rule id. SOURCE
 * holds one override without the annotation, one that already has it, and a private equals(A)
 * overload that overrides nothing. So exactly one change and one marker are expected.
 */
package eu.zaldevex.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.junit.jupiter.api.Test;

import eu.zaldevex.TestWorkspace;
import eu.zaldevex.i18n.Messages;
import eu.zaldevex.rules.api.RuleDescriptor;
import eu.zaldevex.rules.api.RuleResult2;

class OverrideAnnotationTest {

	private static final String SOURCE = "package p;\n" //$NON-NLS-1$
			+ "class A {\n" //$NON-NLS-1$
			+ "	public String toString() { return \"\"; }\n" //$NON-NLS-1$
			+ "	@Override public int hashCode() { return 1; }\n" //$NON-NLS-1$
			+ "	private boolean equals(A a) { return true; }\n" //$NON-NLS-1$
			+ "}\n"; //$NON-NLS-1$

	@Test
	void ruleAddsOverrideOnlyWhereMissing() throws Exception {
		String result = TestWorkspace.apply(new OverrideAnnotationRule(), SOURCE);
		// The annotation goes on its own line above toString, at the method's indentation;
		// hashCode and equals(A) stay as they are.
		assertEquals(SOURCE.replace("	public String toString()", "	@Override\n	public String toString()"), result); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	void resolverMarksTheMethodName() throws Exception {
		CompilationUnit astRoot = TestWorkspace.parse(SOURCE);
		OverrideAnnotationResolver resolver = new OverrideAnnotationResolver(node -> true);
		astRoot.accept(resolver);
		List<RuleResult2> markers = resolver.getMarkerEvents();
		assertEquals(1, markers.size());
		RuleResult2 marker = markers.get(0);
		assertEquals("OverrideAnnotationResolver", marker.getResolverName()); //$NON-NLS-1$
		assertEquals(Messages.OverrideAnnotationRule_name, marker.getName());
		assertEquals(Messages.OverrideAnnotationRule_description, marker.getMessage());
		// The marker covers only the method name, not the whole declaration.
		assertEquals(SOURCE.indexOf("toString"), marker.getOffset()); //$NON-NLS-1$
		assertEquals("toString".length(), marker.getLength()); //$NON-NLS-1$
		// Counted from the package line as 1, with the class on 2 and toString on 3.
		assertEquals(3, marker.getLineNumber());
		// Equals the weight the descriptor reports below.
		assertEquals(5, marker.getWeight());
		assertEquals(astRoot.getJavaElement(), marker.getJavaElement());
	}

	@Test
	void resolverSkipsWhatItsFilterRejects() throws Exception {
		// A filter that rejects every node leaves no markers, even though toString still lacks the
		// annotation.
		OverrideAnnotationResolver resolver = new OverrideAnnotationResolver(node -> false);
		TestWorkspace.parse(SOURCE).accept(resolver);
		assertTrue(resolver.getMarkerEvents().isEmpty());
	}

	@Test
	void ruleIsApplicableFromItsMinimumJavaVersion() throws Exception {
		// A project at Java 1.5 is not applicable while the default test project is, so the rule's
		// minimum version is above 1.5.
		IJavaProject project = TestWorkspace.createProject("java5", JavaCore.VERSION_1_5); //$NON-NLS-1$
		assertFalse(new OverrideAnnotationRule().isApplicable(project));
		assertTrue(new OverrideAnnotationRule().isApplicable(TestWorkspace.project()));
	}

	@Test
	void descriptorsAreFoundByRuleId() {
		// Descriptors carry the same name and weight the markers report; the diamond descriptor is
		// checked for its name, its description and a weight of 2.
		RuleDescriptor override = RuleDescriptorFactory.findByRuleId("OverrideAnnotation"); //$NON-NLS-1$
		assertEquals(Messages.OverrideAnnotationRule_name, override.getName());
		assertEquals(5, override.getWeight());
		RuleDescriptor diamond = RuleDescriptorFactory.findByRuleId("DiamondOperator"); //$NON-NLS-1$
		assertEquals(Messages.DiamondOperatorRule_name, diamond.getName());
		assertEquals(Messages.DiamondOperatorRule_description, diamond.getDescription());
		assertEquals(2, diamond.getWeight());
	}
}
