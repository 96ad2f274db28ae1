/*
 * Replaces a type literal that TypeLiteralMatcher accepts with a new literal built from the simple
 * name of the nearest enclosing type declaration, e.g. Foo.class inside class Foo, then reports
 * the change through onRewrite and visitTypeLiteral.
 */
package eu.zaldevex.core;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.AbstractTypeDeclaration;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.SimpleType;
import org.eclipse.jdt.core.dom.TypeLiteral;

/**
 * Visitor implementation that rewrites matching type literals to a type
 * literal built from the simple name of the enclosing type declaration.
 */
public class SelfTypeLiteralRule extends eu.zaldevex.rules.api.AbstractASTRuleVisitor implements TypeLiteralVisitor {

	public boolean visit(TypeLiteral node) {

		AbstractTypeDeclaration declaration = eu.zaldevex.rules.api.NodeUtils.getSpecificAncestor(node, AbstractTypeDeclaration.class);

		boolean match;
		
		try {
			match = TypeLiteralMatcher.isReplaceable(node, declaration, getCompilationUnit());
		} catch (eu.zaldevex.rules.api.RuleAnalysisException exception) {
			// A failed analysis counts as no match, so the literal stays as written.
			match = false;
		}
		
		if (!match) {
			return false;
		}

		TypeLiteral replacement = newTypeLiteralFor(declaration);

		astRewrite.replace(node, replacement, null);

		onRewrite();

		visitTypeLiteral(node);

		// False on every path, so nothing inside a type literal is visited.
		return false;
	}

	private TypeLiteral newTypeLiteralFor(AbstractTypeDeclaration declaration) {
		AST ast = getASTRewrite().getAST();
		SimpleName typeName = ast.newSimpleName(declaration.getName().getIdentifier());
		SimpleType simpleType = ast.newSimpleType(typeName);

		TypeLiteral typeLiteral = ast.newTypeLiteral();
		typeLiteral.setType(simpleType);

		return typeLiteral;
	}

}
