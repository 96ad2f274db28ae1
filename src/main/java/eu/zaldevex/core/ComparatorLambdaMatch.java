/*
 * Carries what a Comparator-lambda analysis hands on: the first lambda parameter, an optional
 * key-extractor binding and a reversed flag, all fixed at construction. A cast can be attached
 * later through setCast. A missing extractor or cast comes back as an empty Optional. The
 * parameter's name, declared type and type binding are all read from the stored parameter node.
 */
package eu.zaldevex.core;

import java.util.Optional;

import org.eclipse.jdt.core.dom.CastExpression;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.VariableDeclaration;

/**
 * What {@link ComparatorLambdaAnalyzer} found in a Comparator lambda: its first parameter, the
 * key extractor (none for the natural order), whether the order is reversed, and an enclosing
 * cast.
 */
public class ComparatorLambdaMatch {

	private final VariableDeclaration firstParameter;
	private final IMethodBinding extractor;
	private final boolean reversed;
	private CastExpression cast;

	/**
	 * Natural-order form: the extractor stays null, so getExtractor() yields an empty Optional.
	 */
	ComparatorLambdaMatch(VariableDeclaration firstParameter, boolean reversed) {
		this(firstParameter, null, reversed);
	}

	ComparatorLambdaMatch(VariableDeclaration firstParameter, IMethodBinding extractor, boolean reversed) {
		this.firstParameter = firstParameter;
		this.extractor = extractor;
		this.reversed = reversed;
	}

	void setCast(CastExpression cast) {
		this.cast = cast;
	}

	Optional<CastExpression> getCast() {
		return Optional.ofNullable(cast);
	}

	Optional<IMethodBinding> getExtractor() {
		return Optional.ofNullable(extractor);
	}

	Optional<Type> getParameterType() {
		return LambdaUtils.getDeclaredType(firstParameter);
	}

	String getParameterName() {
		return firstParameter.getName()
			.getIdentifier();
	}

	ITypeBinding getParameterTypeBinding() {
		return firstParameter.resolveBinding()
			.getType();
	}

	boolean isReversed() {
		return reversed;
	}
}
