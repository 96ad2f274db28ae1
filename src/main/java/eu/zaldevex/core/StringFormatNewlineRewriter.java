/*
 * Rewrites line breaks in the format string of String.format calls into %n, which the formatter
 * expands to the platform's line separator. The format string is taken from the first argument, or
 * from the second when the first is a qualified name of Locale type such as Locale.US. A locale
 * held in a local variable, or a format string that is not a literal, leaves the call untouched.
 */
package eu.zaldevex.core;

import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.QualifiedName;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.StringLiteral;

import eu.zaldevex.rules.api.AbstractASTRuleVisitor;
import eu.zaldevex.rules.api.AnnotationMatcher;

public class StringFormatNewlineRewriter extends AbstractASTRuleVisitor implements StringLiteralVisitor {

	private static String stringClassName = String.class.getName();
	private static String localeClassName = Locale.class.getName();

	@Override
	public boolean visit(MethodInvocation node) {
		// Only calls whose receiver is a simple name typed String match, which is how an
		// unqualified String.format appears; a String variable used as the receiver also passes.
		if (StringUtils.equals("format", node.getName() //$NON-NLS-1$
				.getFullyQualifiedName())
				&& node.getExpression() instanceof SimpleName
				&& AnnotationMatcher.matchesAnyType(node.getExpression()
						.resolveTypeBinding(),
						toTypeNameList(new String[] { stringClassName }))) {

			List<?> arguments = node.arguments();
			StringLiteral string = null;
			if (!arguments.isEmpty()
					&& arguments.get(0) instanceof StringLiteral) {
				string = (StringLiteral) arguments.get(0);
			} else if (arguments.size() >= 2
					&& arguments.get(0) instanceof QualifiedName
					&& AnnotationMatcher.matchesAnyType(((QualifiedName) arguments.get(0))
							.resolveTypeBinding(),
							toTypeNameList(new String[] { localeClassName }))
					&& arguments.get(1) instanceof StringLiteral) {
				string = (StringLiteral) arguments.get(1);
			}

			if (string != null) {
				// Works on the literal's value, and \r\n is replaced first so it becomes one
				// %n rather than \r%n. Example: "a\r\nb\n" becomes "a%nb%n".
				String value = StringUtils.replace(StringUtils
						.replace(string.getLiteralValue(), "\r\n", "%n"), //$NON-NLS-1$ //$NON-NLS-2$
						"\n", "%n"); //$NON-NLS-1$ //$NON-NLS-2$
				// The literal is replaced only when a line break was found, so format strings
				// without one produce no rewrite.
				if (!value.equals(string.getLiteralValue())) {
					StringLiteral newStringLiteral = node.getAST()
						.newStringLiteral();
					newStringLiteral.setLiteralValue(value);

					astRewrite.replace(string, newStringLiteral, null);
					getCommentRewriter().saveRelatedComments(string);
					onRewrite();
					visitStringLiteral(string);
				}
			}
		}
		return true;
	}
}
