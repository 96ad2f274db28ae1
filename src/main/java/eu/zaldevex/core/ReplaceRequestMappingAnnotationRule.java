/*
 * Defines a rule that runs RequestMappingRewriter: the constructor sets its id, localized name and
 * description, a two-minute estimate and tags, and the overrides gate it on Java 1.5 and on the
 * project's Spring Web version.
 */
package eu.zaldevex.core;

import eu.zaldevex.i18n.Messages;
import eu.zaldevex.rules.api.AbstractRule;
import eu.zaldevex.rules.api.RuleDescriptor;
import eu.zaldevex.rules.api.RuleTag;

import java.time.Duration;
import java.util.Arrays;

import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.osgi.framework.Version;

public class ReplaceRequestMappingAnnotationRule extends AbstractRule<RequestMappingRewriter> {

	private static final String SPRING_WEB_VERSION = "4.3.5"; //$NON-NLS-1$
	/**
	 * Fully qualified annotation name handed to the library lookup, so the version checked is that
	 * of the library providing this type.
	 */
	private static final String REQUEST_MAPPING_ANNOTATION = "org.springframework.web.bind.annotation.RequestMapping"; //$NON-NLS-1$

	public static final String RULE_ID = "ReplaceRequestMappingAnnotation"; //$NON-NLS-1$

	public ReplaceRequestMappingAnnotationRule() {
		ruleClass = RequestMappingRewriter.class;
		ruleName = RULE_ID;
		descriptor = new RuleDescriptor(Messages.ReplaceRequestMappingAnnotationRule_name, Messages.ReplaceRequestMappingAnnotationRule_description, Duration.ofMinutes(2),
			Arrays.asList(RuleTag.SPRING, RuleTag.CODING_CONVENTIONS, RuleTag.READABILITY, RuleTag.OLD_LANGUAGE_CONSTRUCTS));
	}

	@Override
	protected String getMinimumJavaVersion() {
		// Annotations need Java 5 source level.
		return JavaCore.VERSION_1_5;
	}

	@Override
	public String getRequirementText() {
		return "Spring Web 4.3.5 or later"; //$NON-NLS-1$
	}

	/**
	 * Versions compare numerically as major, minor, micro, so 4.3.5 itself passes, 4.3.4 fails,
	 * and 5.0.0 passes.
	 */
	@Override
	public boolean isApplicable(IJavaProject project) {
		// applicable only when the project's Spring Web library is at least the required version
		return this.isLibraryVersionSatisfied(project, REQUEST_MAPPING_ANNOTATION,
			version -> version.compareTo(Version.parseVersion(SPRING_WEB_VERSION)) >= 0);
	}
}
