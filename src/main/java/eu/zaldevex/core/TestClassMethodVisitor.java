/*
 * Walks an AST and sets a flag once it meets a test method. A method counts if
 * MethodReferencesVisitor.isTestMethod accepts it. It also counts if its name starts with test,
 * TestCaseHelper accepts it as a candidate, and it is declared directly in a type that
 * TestCaseHelper reports as a test case type with a supertype. After the flag is set, preVisit2
 * prunes all remaining nodes.
 */
package eu.zaldevex.core;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.SimpleType;
import org.eclipse.jdt.core.dom.TypeDeclaration;

public class TestClassMethodVisitor extends ASTVisitor {

	private boolean foundTestMethod;
	private TypeDeclaration testClass;

	@Override
	public boolean preVisit2(ASTNode node) {
		return !foundTestMethod;
	}

	@Override
	public boolean visit(TypeDeclaration typeDeclaration) {
		SimpleType superType = TestCaseHelper
			.findSuperType(typeDeclaration)
			.orElse(null);
		if (superType != null && TestCaseHelper.isTestCaseType(typeDeclaration)) {
			testClass = typeDeclaration;
		}
		return true;
	}

	@Override
	public boolean visit(MethodDeclaration methodDeclaration) {
		if (isTestOfClass(methodDeclaration) || MethodReferencesVisitor.isTestMethod(methodDeclaration)) {
			foundTestMethod = true;
			return false;
		}
		return true;
	}

	private boolean isTestOfClass(MethodDeclaration methodDeclaration) {
		if (testClass == null || methodDeclaration.getParent() != testClass) {
			return false;
		}
		return methodDeclaration.getName()
			.getIdentifier()
			.startsWith("test")
				&& TestCaseHelper.isTestMethodCandidate(methodDeclaration);
	}

	public boolean isFoundTestMethod() {
		return foundTestMethod;
	}
}
