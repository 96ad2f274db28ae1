/*
 * Replaces creations of java.util.Date through its int-only year-based constructors with a
 * GregorianCalendar creation followed by getTime(). visit(CompilationUnit) registers the
 * GregorianCalendar import. Each matching creation then has its year shifted by 1900 in
 * createYear, and the other arguments are moved over unchanged.
 */
package eu.zaldevex.core;

import java.util.List;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.InfixExpression;
import org.eclipse.jdt.core.dom.NumberLiteral;

import eu.zaldevex.rules.api.AbstractImportRewriteVisitor;
import eu.zaldevex.rules.api.AstNodeFactory;

/**
 * Replaces the deprecated {@code Date(int year, ...)} constructors by a
 * {@code GregorianCalendar}, e.g. {@code new Date(99, 0, 1)} becomes
 * {@code new GregorianCalendar(1999, 0, 1).getTime()}.
 */
public class AbstractDateVisitor extends AbstractImportRewriteVisitor {

	private static final String GREGORIAN_CALENDAR = "java.util.GregorianCalendar"; //$NON-NLS-1$

	@Override
	public boolean visit(CompilationUnit unit) {
		boolean visit = super.visit(unit);
		addImport(unit, GREGORIAN_CALENDAR);
		return visit;
	}

	@Override
	public boolean visit(ClassInstanceCreation creation) {
		IMethodBinding constructor = creation.resolveConstructorBinding();
		// The 3, 5 and 6 argument Date constructors take year, month, day and optionally hour,
		// minute and second. Anonymous subclasses and unresolved bindings are skipped.
		if (constructor == null || creation.getAnonymousClassDeclaration() != null
				|| !"java.util.Date".equals(constructor.getDeclaringClass() //$NON-NLS-1$
					.getQualifiedName())
				|| !List.of(3, 5, 6)
					.contains(constructor.getParameterTypes().length)) {
			return true;
		}
		for (ITypeBinding parameter : constructor.getParameterTypes()) {
			if (!"int".equals(parameter.getName())) { //$NON-NLS-1$
				return true;
			}
		}
		AST ast = creation.getAST();
		List<?> arguments = creation.arguments();
		ClassInstanceCreation calendar = ast.newClassInstanceCreation();
		calendar.setType(ast.newSimpleType(createTypeName(GREGORIAN_CALENDAR, creation)));
		calendar.arguments()
			.add(createYear(ast, (Expression) arguments.get(0)));
		// Month, day and time arguments mean the same in both constructors, so they are moved as
		// they are.
		for (Object argument : arguments.subList(1, arguments.size())) {
			calendar.arguments()
				.add(astRewrite.createMoveTarget((Expression) argument));
		}
		// getTime() turns the calendar back into a Date, so the expression keeps its type.
		astRewrite.replace(creation,
				AstNodeFactory.createMethodInvocation(ast, calendar, ast.newSimpleName("getTime")), null); //$NON-NLS-1$
		onRewrite();
		reportDeprecatedDate(creation);
		return true;
	}

	private Expression createYear(AST ast, Expression year) {
		if (year instanceof NumberLiteral literal) {
			try {
				// A decimal literal is folded, so 99 becomes 1999.
				return ast.newNumberLiteral(Integer.toString(Integer.parseInt(literal.getToken()) + 1900));
			} catch (NumberFormatException e) {
				// not a plain decimal literal: add 1900 below
			}
		}
		Expression moved = (Expression) astRewrite.createMoveTarget(year);
		// Non-primary years are parenthesized, so cond ? 99 : 100 becomes 1900 + (cond ? 99 :
		// 100).
		if (!AbstractStringUtilsVisitor.isPrimary(year) && !(year instanceof NumberLiteral)) {
			moved = AstNodeFactory.createParenthesizedExpression(ast, moved);
		}
		return AstNodeFactory.createInfixExpression(ast, InfixExpression.Operator.PLUS, ast.newNumberLiteral("1900"), //$NON-NLS-1$
				moved);
	}

	/**
	 * Called for each replaced Date creation.
	 */
	public void reportDeprecatedDate(ClassInstanceCreation creation) {
		/* Consume event. */
	}
}
