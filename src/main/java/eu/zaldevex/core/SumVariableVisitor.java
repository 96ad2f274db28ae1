/*
 * Scans a block in source order up to a given enhanced-for loop. It looks for the zero-initialized
 * declaration of an accumulator and checks that nothing else refers to it before the loop. A
 * declaration without a zero literal, a plain reference to the name, or reaching the loop ends the
 * scan through preVisit2. getFragment is empty when no zero-initialized declaration was seen or a
 * later reference cleared it.
 */
package eu.zaldevex.core;

import java.util.Optional;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.EnhancedForStatement;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.FieldAccess;
import org.eclipse.jdt.core.dom.IBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.NumberLiteral;
import org.eclipse.jdt.core.dom.QualifiedName;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.StructuralPropertyDescriptor;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;

class SumVariableVisitor extends ASTVisitor {

	private SimpleName variableName;
	private EnhancedForStatement loopStatement;

	private VariableDeclarationFragment foundFragment;
	private Block scopeBlock;
	private boolean beforeLoop = true;
	private boolean notZeroInitialized = false;
	private boolean variableEscapes = false;
	final StreamSumRule owner;

	public SumVariableVisitor(StreamSumRule owner, SimpleName variableName,
			EnhancedForStatement loopStatement, Block scopeBlock) {
		this.owner = owner;
		this.variableName = variableName;
		this.loopStatement = loopStatement;
		this.scopeBlock = scopeBlock;
	}

	@Override
	public boolean preVisit2(ASTNode node) {
		// Any one of the three flags stops descent into every later node, so nothing is examined
		// after the target loop, a bad initializer or an escaping reference.
		return !beforeLoop || notZeroInitialized || variableEscapes ? false : true;
	}

	@Override
	public boolean visit(VariableDeclarationFragment node) {

		if (node.getName()
			.getIdentifier()
			.equals(this.variableName.getIdentifier())) {

			// A non-literal initializer such as a method call, or a missing initializer, sets
			// notZeroInitialized, which halts the scan.
			Expression initializer = node.getInitializer();

			if (initializer != null) {
				if (ASTNode.NUMBER_LITERAL == initializer.getNodeType()) {
					NumberLiteral numberLiteral = (NumberLiteral) initializer;
					if (isZeroLiteral(numberLiteral.getToken(), node.getName())) {
						foundFragment = node;
					} else {
						notZeroInitialized = true;
					}
				} else {
					notZeroInitialized = true;
				}
			} else {
				notZeroInitialized = true;
			}

		}
		return true;
	}

	private boolean isZeroLiteral(String numberLiteralToken, SimpleName variableName) {
		if ("0".equals(numberLiteralToken) || "0L".equals(numberLiteralToken) //$NON-NLS-1$ //$NON-NLS-2$
				|| "0D".equals(numberLiteralToken)) { //$NON-NLS-1$
			return true;
		}

		// Tokens other than 0, 0L and 0D are parsed only when the type is the boxed Integer,
		// Double or Long. For example, a Double initialized with 0.0 goes through Double.valueOf,
		// and a Long with 00L has its suffix stripped first. Primitive types return false here.
		ITypeBinding variableType = variableName.resolveTypeBinding();

		if (StreamSumRule.INTEGER_CLASS_NAME.equals(variableType.getQualifiedName())) {
			if (Integer.parseInt(numberLiteralToken) == 0) {
				return true;
			}
			return false;
		}

		if (StreamSumRule.DOUBLE_CLASS_NAME.equals(variableType.getQualifiedName())) {
			if (Double.valueOf(numberLiteralToken) == 0) {
				return true;
			}
			return false;
		}
		
		if (StreamSumRule.LONG_CLASS_NAME.equals(variableType.getQualifiedName())) {
			if (Long.valueOf(numberLiteralToken.replaceFirst("[lL]$", "")) == 0) { //$NON-NLS-1$ //$NON-NLS-2$
				return true;
			}
			return false;
		}
		return false;
	}

	@Override
	public boolean visit(SimpleName node) {

		if(!node.getIdentifier().equals(this.variableName.getIdentifier())){
			return true;
		}

		// The declaring name itself is handled by the fragment visit and must not count as a use.
		if (VariableDeclarationFragment.NAME_PROPERTY == node.getLocationInParent()) {
			return true;
		}

		/*
		 * Any other reference to the accumulator variable before the loop
		 * invalidates it.
		 */

		IBinding binding = node.resolveBinding();
		StructuralPropertyDescriptor locationInParent = node.getLocationInParent();

		// Only bare variable references count. In this.sum as a field access, or obj.sum as a
		// qualified name, the name denotes a field that shares the identifier.
		if (IBinding.VARIABLE == binding.getKind() && FieldAccess.NAME_PROPERTY != locationInParent
				&& QualifiedName.NAME_PROPERTY != locationInParent) {
			invalidate();
		}
		return true;
	}

	private void invalidate() {
		foundFragment = null;
		variableEscapes = true;
	}

	@Override
	public boolean visit(Block block) {
		if (scopeBlock == block) {
			return true;
		}
		// Nested blocks are not entered while the scan is still before the loop, so declarations
		// and references inside them are not seen.
		return !beforeLoop;
	}

	@Override
	public boolean visit(EnhancedForStatement forStatement) {

		if (loopStatement == forStatement) {
			beforeLoop = false;
		}

		/* Causes SimpleName nodes inside forStatement to be ignored. */

		return false;
	}

	public Optional<VariableDeclarationFragment> getFragment() {
		return Optional.ofNullable(foundFragment);
	}
}
