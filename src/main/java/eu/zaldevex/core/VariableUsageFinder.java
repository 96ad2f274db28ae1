/*
 * Decides whether a local variable, given by one of its names, can be inlined by visiting a block.
 * The visitor skips every name until it reaches the variable's declaring fragment, records the
 * single non-null value the variable receives, and stops the whole visit at the first reference
 * judged unsafe. References not settled here are passed to the subclass through checkUse.
 * isInlineable runs the visit and reads the flags it leaves; nothing resets them, so they carry
 * over into any later call.
 */
package eu.zaldevex.core;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.IBinding;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.StructuralPropertyDescriptor;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.VariableDeclarationStatement;

import eu.zaldevex.rules.api.NodeUtils;

public abstract class VariableUsageFinder extends ASTVisitor {
	
	private final VariableDeclarationFragment fragment;
	
	private final SimpleName targetName;
	
	private final CompilationUnit compilationUnit;
	
	/**
	 * First non-null value given at the declaration or by a later assignment; a second assignment
	 * after it is set makes the use unsafe.
	 */
	private Expression initializer;
	
	/**
	 * Once true, preVisit2 prunes every remaining node, so the flag cannot be overwritten by later
	 * names.
	 */
	private boolean stopped = false;
	
	/**
	 * True until the declaring fragment is visited; names seen before it are ignored.
	 */
	private boolean searching = true;
	
	/**
	 * The fragment stays null when the declaration is not a local variable statement placed
	 * directly in a block.
	 */
	protected VariableUsageFinder(SimpleName name) {
		this.targetName = name;
		this.compilationUnit = NodeUtils.getSpecificAncestor(this.targetName, CompilationUnit.class);
		this.fragment = asLocalFragment(this.compilationUnit.findDeclaringNode(name.resolveBinding()));
	}
	
	/**
	 * A field declaration or a variable declared in a for header is not a fragment of a
	 * VariableDeclarationStatement, so it yields null here.
	 */
	private VariableDeclarationFragment asLocalFragment(ASTNode declaration) {
		if(declaration.getLocationInParent() != VariableDeclarationStatement.FRAGMENTS_PROPERTY) {
			return null;
		}
		VariableDeclarationStatement statement = (VariableDeclarationStatement) declaration.getParent();
		if(statement.getLocationInParent() != Block.STATEMENTS_PROPERTY) {
			return null;
		}
		return (VariableDeclarationFragment) declaration;
	}
	
	/**
	 * A cheap identifier comparison comes first; the declaring node must then be the tracked
	 * fragment, so another variable with the same name does not count.
	 */
	protected boolean refersToTarget(SimpleName name) {
		if(!name.getIdentifier().equals(this.targetName.getIdentifier())) {
			return false;
		}
		IBinding binding = name.resolveBinding();
		if(this.compilationUnit.findDeclaringNode(binding) == this.fragment) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Assigning to the variable is allowed once: with "String s = null; s = x;" the null leaves
	 * initializer unset and x is recorded, but a further assignment is unsafe. Reading it on the
	 * right of an assignment, as a method argument or as another variable's initializer is always
	 * unsafe; the target and declaring names pass, and everything else goes to checkUse.
	 */
	private boolean isUnsafeUse(SimpleName name) {
		StructuralPropertyDescriptor location = name.getLocationInParent();
		if(location == Assignment.LEFT_HAND_SIDE_PROPERTY) {
			if(this.initializer != null) {
				return true;
			}
			Expression otherSide = ((Assignment)name.getParent()).getRightHandSide();
			if(otherSide.getNodeType() != ASTNode.NULL_LITERAL) {
				this.initializer = otherSide;
			}
			return false;
		} else if(location == Assignment.RIGHT_HAND_SIDE_PROPERTY) {
			return true;
		} else if(location == MethodInvocation.ARGUMENTS_PROPERTY) {
			return true;
		} else if(location == VariableDeclarationFragment.INITIALIZER_PROPERTY) {
			return true;
		} else if(name == this.targetName) {
			return false;
		} else if(name == this.fragment.getName()) {
			return false;
		}
		return checkUse(name);
	}

	@Override
	public boolean preVisit2(ASTNode node) {
		return !stopped;
	}
	
	@Override
	public boolean visit(VariableDeclarationFragment node) {
		if(this.fragment == node) {
			this.searching = false;
			Expression initializer = node.getInitializer();
			// A null literal initializer is treated as no value, so a later assignment can still
			// supply one.
			if(initializer != null && initializer.getNodeType() != ASTNode.NULL_LITERAL) {
				this.initializer = initializer;
			}
		}
		return true;
	}
	
	@Override
	public boolean visit(SimpleName name) {
		if(this.searching) {
			return false;
		}
		if(refersToTarget(name)) {
			this.stopped = isUnsafeUse(name);
		}
		return true;
	}

	public VariableDeclarationFragment getFragment() {
		return this.fragment;
	}

	public Expression getInitializer() {
		return this.initializer;
	}
	
	/**
	 * False when there is no local fragment, when an unsafe use stopped the visit, when the
	 * declaration is not inside scope, or when no non-null value was recorded; "String s = "a";
	 * call(s);" is false because s is a method argument.
	 */
	public boolean isInlineable(Block scope) {
		if(this.fragment == null) {
			return false;
		}
		scope.accept(this);
		if(this.stopped) {
			return false;
		}
		if(this.searching) {
			return false;
		}
		if(this.initializer == null) {
			return false;
		}
		return true;
	}
	
	/**
	 * Returns true to mark a reference as unsafe; only references not decided by isUnsafeUse reach
	 * it.
	 */
	protected abstract boolean checkUse(SimpleName name);

}
