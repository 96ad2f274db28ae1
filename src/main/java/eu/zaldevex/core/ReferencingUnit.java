/*
 * Pairs a parsed AST with its Java model unit and the set of method declarations inside it that
 * refer to a searched method; UnusedMethodRemover deletes those declarations when it visits this
 * unit.
 */
package eu.zaldevex.core;

import java.util.Set;

import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.MethodDeclaration;

/**
 * wrapper around a test class that references one of the unused methods
 *
 */
public class ReferencingUnit {

	private CompilationUnit ast;
	private ICompilationUnit javaUnit;
	private Set<MethodDeclaration> methods;

	public ReferencingUnit(CompilationUnit ast, ICompilationUnit javaUnit, Set<MethodDeclaration> methods) {
		this.ast = ast;
		this.javaUnit = javaUnit;
		this.methods = methods;
	}

	public CompilationUnit getAst() {
		return ast;
	}

	public ICompilationUnit getJavaUnit() {
		return javaUnit;
	}

	public Set<MethodDeclaration> getMethods() {
		return methods;
	}

}
