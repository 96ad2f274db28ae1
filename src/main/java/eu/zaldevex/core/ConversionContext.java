/*
 * Gathers what a conversion needs in one object: the imports, the imported names, the invocation
 * pairs, and the exception types and expression parts drawn from analyzed assertion calls. Calls
 * that lack an exception type or parts are skipped, and the remaining values keep the order of the
 * assertion-call list. The lists and set passed in are stored as given.
 */
package eu.zaldevex.core;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.jdt.core.dom.ImportDeclaration;
import org.eclipse.jdt.core.dom.Type;

public class ConversionContext {
	private final List<ImportDeclaration> imports;
	private final Set<String> importedNames;
	private final List<InvocationPair> pairs;
	private final List<Type> exceptionTypes;
	private final List<ExpressionParts> parts;

	public ConversionContext(List<ImportDeclaration> imports, Set<String> importedNames, List<AssertionCallAnalysis> assertionCalls, List<InvocationPair> pairs) {
		this.imports = imports;
		this.importedNames = importedNames;
		this.pairs = pairs;
		// Collects only assertThrows calls whose expected argument resolved to a declared variable
		// type.
		this.exceptionTypes = assertionCalls.stream()
			.map(AssertionCallAnalysis::getExceptionType)
			.filter(Optional::isPresent)
			.map(Optional::get)
			.collect(Collectors.toList());
		// Collects only calls whose varargs converter left a pending invocation.
		this.parts = assertionCalls.stream()
			.map(AssertionCallAnalysis::getParts)
			.filter(Optional::isPresent)
			.map(Optional::get)
			.collect(Collectors.toList());
	}

	public List<ImportDeclaration> getImports() {
		return imports;
	}

	public Set<String> getImportedNames() {
		return importedNames;
	}

	public List<InvocationPair> getPairs() {
		return pairs;
	}

	public List<Type> getExceptionTypes() {
		return exceptionTypes;
	}

	public List<ExpressionParts> getParts() {
		return parts;
	}
}
