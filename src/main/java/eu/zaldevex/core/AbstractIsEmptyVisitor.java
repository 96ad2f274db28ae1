package eu.zaldevex.core;

import java.util.Collection;
import java.util.Map;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.InfixExpression;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.NumberLiteral;

import eu.zaldevex.rules.api.AbstractASTRuleVisitor;
import eu.zaldevex.rules.api.AnnotationMatcher;
import eu.zaldevex.rules.api.AstNodeFactory;

/**
 * Replaces {@code x.size() == 0} on collections and maps, and {@code s.length() == 0} on strings,
 * with {@code x.isEmpty()}.
 */
public class AbstractIsEmptyVisitor extends AbstractASTRuleVisitor {

	@Override
	public boolean visit(MethodInvocation mi) {
		Expression receiver = mi.getExpression();
		if (receiver == null || !mi.arguments()
			.isEmpty() || !(mi.getParent() instanceof InfixExpression infix)
				|| infix.getOperator() != InfixExpression.Operator.EQUALS || infix.hasExtendedOperands()) {
			return true;
		}
		String name = mi.getName()
			.getIdentifier();
		ITypeBinding type = receiver.resolveTypeBinding();
		boolean sizeCall = "size".equals(name) && AnnotationMatcher.matchesAnyType(type, //$NON-NLS-1$
				toTypeNameList(Collection.class.getName(), Map.class.getName()));
		boolean lengthCall = "length".equals(name) //$NON-NLS-1$
				&& AnnotationMatcher.isContentOfType(type, String.class.getName());
		Expression other = infix.getLeftOperand() == mi ? infix.getRightOperand() : infix.getLeftOperand();
		if (!(sizeCall || lengthCall) || !(other instanceof NumberLiteral literal) || !"0".equals(literal.getToken())) { //$NON-NLS-1$
			return true;
		}
		AST ast = mi.getAST();
		MethodInvocation isEmpty = AstNodeFactory.createMethodInvocation(ast,
				(Expression) astRewrite.createMoveTarget(receiver), ast.newSimpleName("isEmpty")); //$NON-NLS-1$
		astRewrite.replace(infix, isEmpty, null);
		onRewrite();
		reportFix(infix, receiver);
		return true;
	}

	/**
	 * Called after each rewrite; the default does nothing.
	 *
	 * @param infixExpression
	 *            the replaced comparison
	 * @param collectionExpression
	 *            the receiver of size() or length()
	 */
	public void reportFix(InfixExpression infixExpression, Expression collectionExpression) {
		/* Consume event. */
	}
}
