package eu.zaldevex.core;

import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.Name;
import org.eclipse.jdt.core.dom.SimpleType;

import eu.zaldevex.rules.api.AbstractImportRewriteVisitor;
import eu.zaldevex.rules.api.AnnotationMatcher;

/**
 * Replaces {@code new Random()} with {@code new SecureRandom()}. A seeded Random stays, since
 * {@code SecureRandom(byte[])} does not behave the same; the declared type stays too, since
 * SecureRandom is a Random.
 */
public class UseSecureRandomMatcher extends AbstractImportRewriteVisitor {

	private static final String SECURE_RANDOM = "java.security.SecureRandom"; //$NON-NLS-1$

	@Override
	public boolean visit(CompilationUnit unit) {
		boolean visit = super.visit(unit);
		addImport(unit, SECURE_RANDOM);
		return visit;
	}

	@Override
	public boolean visit(ClassInstanceCreation creation) {
		if (!creation.arguments()
			.isEmpty() || creation.getAnonymousClassDeclaration() != null
				|| !(creation.getType() instanceof SimpleType type)
				|| !AnnotationMatcher.isContentOfType(creation.resolveTypeBinding(), "java.util.Random")) { //$NON-NLS-1$
			return true;
		}
		Name typeName = type.getName();
		astRewrite.replace(typeName, createTypeName(SECURE_RANDOM, creation), null);
		onRewrite();
		resolve(typeName);
		return true;
	}

	/**
	 * Called with the replaced type name of each creation that was rewritten; does nothing here.
	 */
	public void resolve(Expression node) {
		// hook for resolvers
	}
}
