package eu.zaldevex.core;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ExpressionStatement;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;

import eu.zaldevex.rules.api.AnnotationMatcher;

/**
 * Handles collection initialization related to the given initializer.
 *
 *
 * @param <T>
 *            the expression sub type the visitors handle
 */
abstract class AbstractCollectionInitializer<T extends Expression> {

	/**
	 * List of types that are supported by this initializer.
	 */
	protected static final List<String> collectionTypeNames = Collections.unmodifiableList(Arrays.asList(
			List.class.getName(), Set.class.getName(), Map.class.getName()));
	protected static final String addMethodName = "add"; //$NON-NLS-1$
	protected static final String putMethodName = "put"; //$NON-NLS-1$
	/**
	 * Null until a successful collection; replaced as a whole on each success.
	 */
	protected List<Expression> collected;

	/**
	 * Handles the given initializer.
	 *
	 * @param expr
	 *            the expression to handle
	 */
	public abstract void accept(T expr);

	/**
	 * @return {@link List} of collected {@link Expression}s used to build the
	 *         initializer. May be {@code null}.
	 */
	public List<Expression> getCollectedExpressions() {
		return collected;
	}

	/**
	 * @return list of {@link ExpressionStatement}s that the visitor iterated
	 *         over to create the initializer
	 */
	public List<ExpressionStatement> getExpressionStatements() {
		// The default is empty; subclasses that track statements override this.
		return Collections.emptyList();
	}

	/**
	 * @return {@link List} of
	 *         {@link org.eclipse.jdt.core.dom.VariableDeclarationFragment}s
	 *         needed to initialize the expression
	 */
	public List<VariableDeclarationFragment> getVariableFragments() {
		return Collections.emptyList();
	}

	/**
	 * Map-like bindings, detected through either matcher, use put; every other binding uses add.
	 */
	protected String chooseMethodName(ITypeBinding binding) {
		return !AnnotationMatcher.matchesAnyType(binding, Collections.singletonList(Map.class.getName()))
				&& !AnnotationMatcher.isContentOfTypes(binding, Collections.singletonList(Map.class.getName()))
						? addMethodName
						: putMethodName;
	}

	/**
	 * @return {@code true} if the initializers apply but this initializer do
	 *         not support them
	 */
	public boolean isUnsupported() {
		// Defaults to false; subclasses report true to mark initializers they recognise but cannot
		// convert.
		return false;
	}
}
