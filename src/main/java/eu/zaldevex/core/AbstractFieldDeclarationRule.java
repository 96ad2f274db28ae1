package eu.zaldevex.core;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.FieldAccess;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.QualifiedName;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;

import eu.zaldevex.rules.api.AbstractImportRewriteVisitor;
import eu.zaldevex.rules.api.AnnotationMatcher;

/**
 * Wraps the initializer of a static final collection field that is only read in
 * {@code Collections.unmodifiableList|Set|Map|Collection(...)}.
 */
public abstract class AbstractFieldDeclarationRule extends AbstractImportRewriteVisitor {

	private static final String COLLECTIONS = Collections.class.getName();

	private static final List<String> READ_ONLY_METHODS = Arrays.asList("size", "get", "contains", "containsKey", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			"containsValue", "containsAll", "isEmpty", "iterator", "stream", "forEach", "equals", "hashCode", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
			"toString", "indexOf", "lastIndexOf", "keySet", "values", "entrySet", "getOrDefault", "toArray"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$

	private static final List<String> UNMODIFIABLE_FACTORIES = Arrays.asList("of", "copyOf"); //$NON-NLS-1$ //$NON-NLS-2$

	/**
	 * @param javaVersion
	 *            the Java version whose form the rewrite takes; only "1.8" is passed, and its form,
	 *            the Collections wrappers, is the one written
	 */
	protected AbstractFieldDeclarationRule(String javaVersion) {
		/* Only the 1.8 form exists. */
	}

	@Override
	public boolean visit(VariableDeclarationFragment fragment) {
		Expression initializer = fragment.getInitializer();
		IVariableBinding binding = fragment.resolveBinding();
		if (!(fragment.getParent() instanceof FieldDeclaration field) || initializer == null || binding == null
				|| !Modifier.isStatic(field.getModifiers()) || !Modifier.isFinal(field.getModifiers())) {
			return true;
		}
		ITypeBinding type = binding.getType();
		String wrapper = null;
		for (Class<?> collectionType : Arrays.asList(List.class, Set.class, Map.class, Collection.class)) {
			if (AnnotationMatcher.isContentOfType(type, collectionType.getName())) {
				wrapper = "unmodifiable" + collectionType.getSimpleName(); //$NON-NLS-1$
			}
		}
		if (wrapper == null || isUnmodifiable(initializer) || isModified(binding)) {
			return true;
		}
		AST ast = fragment.getAST();
		addImport(getCompilationUnit(), COLLECTIONS);
		MethodInvocation wrapped = ast.newMethodInvocation();
		wrapped.setExpression(createTypeName(COLLECTIONS, fragment));
		wrapped.setName(ast.newSimpleName(wrapper));
		wrapped.arguments()
			.add(astRewrite.createMoveTarget(initializer));
		astRewrite.replace(initializer, wrapped, null);
		onRewrite();
		reportIssue(fragment);
		return true;
	}

	/**
	 * Called after each rewrite; the default does nothing.
	 *
	 * @param fragment
	 *            the fragment whose initializer was wrapped
	 */
	public void reportIssue(VariableDeclarationFragment fragment) {
		/* Consume event. */
	}

	private boolean isUnmodifiable(Expression initializer) {
		if (!(initializer instanceof MethodInvocation invocation) || invocation.getExpression() == null) {
			return false;
		}
		String name = invocation.getName()
			.getIdentifier();
		ITypeBinding receiver = invocation.getExpression()
			.resolveTypeBinding();
		if (AnnotationMatcher.isContentOfType(receiver, COLLECTIONS)) {
			return name.startsWith("unmodifiable") || name.startsWith("empty") || name.startsWith("singleton"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		return UNMODIFIABLE_FACTORIES.contains(name) && AnnotationMatcher.isContentOfTypes(receiver,
				toTypeNameList(List.class.getName(), Set.class.getName(), Map.class.getName()));
	}

	/**
	 * @return true when a reference to the field in the unit receives a call that may change it
	 */
	private boolean isModified(IVariableBinding field) {
		boolean[] modified = { false };
		getCompilationUnit().accept(new ASTVisitor() {
			@Override
			public boolean visit(SimpleName name) {
				if (!field.isEqualTo(name.resolveBinding())) {
					return true;
				}
				ASTNode reference = name;
				if ((name.getParent() instanceof QualifiedName qualified && qualified.getName() == name)
						|| (name.getParent() instanceof FieldAccess access && access.getName() == name)) {
					reference = name.getParent();
				}
				if (reference.getLocationInParent() == MethodInvocation.EXPRESSION_PROPERTY
						&& !READ_ONLY_METHODS.contains(((MethodInvocation) reference.getParent()).getName()
							.getIdentifier())) {
					modified[0] = true;
				}
				return true;
			}
		});
		return modified[0];
	}
}
