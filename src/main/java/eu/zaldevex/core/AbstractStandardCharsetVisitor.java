/*
 * Replaces Charset.forName calls whose single argument is a string literal naming a standard
 * charset with a field access on StandardCharsets. The import is registered once per compilation
 * unit, after super's setup. Each invocation is then matched by its resolved binding and looked up
 * in CONSTANTS.
 */
package eu.zaldevex.core;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.StringLiteral;

import eu.zaldevex.rules.api.AbstractImportRewriteVisitor;

/**
 * Replaces {@code Charset.forName("UTF-8")} and the other standard charset
 * names by the {@code StandardCharsets} constant, e.g.
 * {@code StandardCharsets.UTF_8}.
 */
public class AbstractStandardCharsetVisitor extends AbstractImportRewriteVisitor {

	private static final String STANDARD_CHARSETS = "java.nio.charset.StandardCharsets"; //$NON-NLS-1$

	/**
	 * The keys are upper case because the lookup upper-cases the literal first.
	 */
	private static final Map<String, String> CONSTANTS = Map.of("US-ASCII", "US_ASCII", //$NON-NLS-1$ //$NON-NLS-2$
			"ISO-8859-1", "ISO_8859_1", //$NON-NLS-1$ //$NON-NLS-2$
			"UTF-8", "UTF_8", //$NON-NLS-1$ //$NON-NLS-2$
			"UTF-16BE", "UTF_16BE", //$NON-NLS-1$ //$NON-NLS-2$
			"UTF-16LE", "UTF_16LE", //$NON-NLS-1$ //$NON-NLS-2$
			"UTF-16", "UTF_16"); //$NON-NLS-1$ //$NON-NLS-2$

	@Override
	public boolean visit(CompilationUnit unit) {
		boolean visit = super.visit(unit);
		addImport(unit, STANDARD_CHARSETS);
		return visit;
	}

	@Override
	public boolean visit(MethodInvocation invocation) {
		IMethodBinding binding = invocation.resolveMethodBinding();
		List<?> arguments = invocation.arguments();
		if (binding == null || !"forName".equals(binding.getName()) //$NON-NLS-1$
				|| !"java.nio.charset.Charset".equals(binding.getDeclaringClass() //$NON-NLS-1$
					.getQualifiedName())
				|| arguments.size() != 1 || !(arguments.get(0) instanceof StringLiteral)) {
			return true;
		}
		// Locale.ROOT keeps locale-specific case rules out of the match. For example, "utf-8"
		// becomes "UTF-8", maps to UTF_8 and yields StandardCharsets.UTF_8. A name that is not in
		// the map leaves the call unchanged.
		String constant = CONSTANTS.get(((StringLiteral) arguments.get(0)).getLiteralValue()
			.toUpperCase(Locale.ROOT));
		if (constant == null) {
			return true;
		}
		AST ast = invocation.getAST();
		astRewrite.replace(invocation,
				ast.newQualifiedName(createTypeName(STANDARD_CHARSETS, invocation), ast.newSimpleName(constant)), null);
		onRewrite();
		reportFix(invocation);
		return true;
	}

	/**
	 * Called for each replaced invocation.
	 */
	public void reportFix(MethodInvocation invocation) {
		/* Consume event. */
	}
}
