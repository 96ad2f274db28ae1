package eu.zaldevex.core;

import java.util.List;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.ImportDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.PackageDeclaration;
import org.eclipse.jdt.core.dom.SimpleName;

/**
 * ASTVisitor that helps to find the usage of an import in a
 * {@link CompilationUnit}. It looks for the usage of the imported type or, for
 * static imports, of the imported static method. There is a predefined set of
 * {@link ASTNode}s that are excluded from the search.
 * 
 */
public class ImportUsageFinder extends ASTVisitor {

	private List<ASTNode> excludedNodes;
	private String importName;
	boolean staticImport;
	private boolean found = false;

	public ImportUsageFinder(ImportDeclaration importDeclaration, List<ASTNode> excludedNodes) {
		this.excludedNodes = excludedNodes;
		this.importName = importDeclaration.getName()
			.getFullyQualifiedName();
		this.staticImport = importDeclaration.isStatic();

	}

	@Override
	public boolean preVisit2(ASTNode node) {
		// Once a usage is found, every remaining node is skipped, which ends the search early.
		return !this.found;
	}

	@Override
	public boolean visit(PackageDeclaration node) {
		/*
		 * Skip the package declaration.
		 */
		return false;
	}

	/**
	 * Names inside import declarations could resolve to the imported type and would otherwise
	 * count as a usage.
	 */
	@Override
	public boolean visit(ImportDeclaration node) {
		/*
		 * Skip all imports.
		 */
		return false;
	}
	
	
	@Override
	public boolean visit(MethodInvocation node) {
		// Invocations only matter for static imports; for type imports the children are still
		// visited so their names get checked.
		if(!staticImport) {
			return true;
		}
		
		SimpleName name = node.getName();
		if(excludedNodes.contains(name)) {
			return true;
		}
		
		IMethodBinding resolveMethodBinding = node.resolveMethodBinding();
		if(resolveMethodBinding == null) {
			return true;
		}
		
		ITypeBinding declaringClass = resolveMethodBinding.getDeclaringClass();
		
		String methodName = resolveMethodBinding.getName();
		String qualifiedName = declaringClass.getQualifiedName();
		// A call to Collections.emptyList gives java.util.Collections.emptyList; an on-demand
		// import such as java.util.Collections.* carries only the class name and never matches
		// here.
		String staticMethodQualifiedName = qualifiedName + "." + methodName;
		
		if(staticMethodQualifiedName.equals(importName)) {
			this.found = true;
			return false;
		}
		
		return true;
		
	}

	@Override
	public boolean visit(SimpleName node) {
		if (this.excludedNodes.contains(node)) {
			return true;
		}
		ITypeBinding typeBinding = node.resolveTypeBinding();
		// The type of the expression the name denotes is compared, so a variable whose type is the
		// imported type also counts as a usage.
		if (typeBinding != null && importName.equals(typeBinding.getQualifiedName())) {
			this.found = true;
			return false;
		}
		return true;
	}

	/**
	 * Returns {@code true} if this import usage was found when visiting the
	 * {@link ASTNode}.
	 */
	public boolean isFound() {
		return found;
	}
}
