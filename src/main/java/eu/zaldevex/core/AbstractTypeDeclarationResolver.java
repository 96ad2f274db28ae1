package eu.zaldevex.core;

import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.TypeDeclaration;

import eu.zaldevex.rules.api.AbstractASTRuleVisitor;
import eu.zaldevex.rules.api.NodeUtils;

/**
 * Removes the modifiers that interface members have implicitly:
 * {@code public static final} on fields and {@code public} on methods.
 */
public abstract class AbstractTypeDeclarationResolver extends AbstractASTRuleVisitor {

	/**
	 * Removes the implicit modifiers of the members of an interface.
	 */
	@Override
	public boolean visit(TypeDeclaration node) {
		if (!node.isInterface()) {
			return true;
		}
		for (FieldDeclaration field : node.getFields()) {
			for (Modifier modifier : NodeUtils.convertToTypedList(field.modifiers(), Modifier.class)) {
				if (modifier.isPublic() || modifier.isStatic() || modifier.isFinal()) {
					removeModifier(modifier);
				}
			}
		}
		for (MethodDeclaration method : node.getMethods()) {
			for (Modifier modifier : NodeUtils.convertToTypedList(method.modifiers(), Modifier.class)) {
				if (modifier.isPublic()) {
					removeModifier(modifier);
				}
			}
		}
		return true;
	}

	/**
	 * Called after the given modifier was removed.
	 */
	public void resolve(Modifier node) {
		/* The default behaviour is to consume the event. */
	}

	/**
	 * Removes the modifier and reports it.
	 */
	protected void removeModifier(Modifier modifier) {
		astRewrite.remove(modifier, null);
		onRewrite();
		resolve(modifier);
	}
}
