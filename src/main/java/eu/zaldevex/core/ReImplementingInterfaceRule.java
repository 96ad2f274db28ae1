package eu.zaldevex.core;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.TypeDeclaration;

import eu.zaldevex.rules.api.AbstractASTRuleVisitor;
import eu.zaldevex.rules.api.AnnotationMatcher;
import eu.zaldevex.rules.api.NodeUtils;

/**
 * Removes interfaces from an implements list that the superclass or another
 * listed interface already brings.
 */
public class ReImplementingInterfaceRule extends AbstractASTRuleVisitor {

	/**
	 * Removes each listed interface that is already a supertype of the
	 * superclass or of another listed interface.
	 */
	@Override
	public boolean visit(TypeDeclaration node) {
		List<Type> interfaces = NodeUtils.convertToTypedList(node.superInterfaceTypes(), Type.class);
		for (Type type : interfaces) {
			ITypeBinding binding = type.resolveBinding();
			if (binding == null) {
				continue;
			}
			List<Type> others = new ArrayList<>(interfaces);
			others.remove(type);
			if (node.getSuperclassType() != null) {
				others.add(node.getSuperclassType());
			}
			boolean inherited = others.stream()
				.map(Type::resolveBinding)
				.filter(other -> other != null)
				.flatMap(other -> AnnotationMatcher.findAncestors(other)
					.stream())
				.anyMatch(ancestor -> ancestor.getErasure()
					.isEqualTo(binding.getErasure()));
			if (inherited) {
				astRewrite.getListRewrite(node, TypeDeclaration.SUPER_INTERFACE_TYPES_PROPERTY)
					.remove(type, null);
				onRewrite();
				reportInterfaceReimplementation(type);
			}
		}
		return true;
	}

	/**
	 * Called after the given interface type was removed.
	 */
	public void reportInterfaceReimplementation(Type node) {
		/* The default behaviour is to consume the event. */
	}
}
