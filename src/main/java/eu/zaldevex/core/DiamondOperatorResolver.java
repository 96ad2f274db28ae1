/*
 * Checks instance creations accepted by a predicate for explicit type arguments that the inherited
 * check deems replaceable by the diamond. Each one is reported as a marker whose preview is the
 * type with its arguments removed. The superclass is constructed with the Java 1.8 version
 * constant; the filter and the rule descriptor are set only afterwards, so they are still null
 * while the superclass constructor runs.
 */
package eu.zaldevex.core;

import java.util.List;
import java.util.function.Predicate;

import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.ParameterizedType;
import org.eclipse.jdt.core.dom.Type;

import eu.zaldevex.rules.api.ReportBuilder;
import eu.zaldevex.rules.api.Resolvable;
import eu.zaldevex.rules.api.RuleDescriptor;

/**
 * Reports explicit type arguments in {@linkplain ClassInstanceCreation
 * ClassInstanceCreations} that can be replaced with the diamond operator.
 * 
 * <p>
 * 
 * For example
 * 
 * <code>
 * {@literal List<String>} list = new {@literal ArrayList<String>}();
 * </code>
 * 
 * to
 * 
 * <code>
 * {@literal List<String>} list = new ArrayList<>();
 * </code>
 * 
 */
public class DiamondOperatorResolver extends AbstractDiamondVisitor implements Resolvable {

	public static final String RESOLVER_NAME = "DiamondOperatorResolver"; //$NON-NLS-1$

	private Predicate<ASTNode> filter;
	private RuleDescriptor rule;
	
	public DiamondOperatorResolver(Predicate<ASTNode> filter) {
		super(JavaCore.VERSION_1_8);
		this.filter = filter;
		this.rule = RuleDescriptorFactory.findByRuleId("DiamondOperator"); //$NON-NLS-1$
	}
	
	@Override
	public RuleDescriptor getRuleDescriptor() {
		return rule;
	}

	@Override
	public boolean visit(ClassInstanceCreation node) {
		if(this.filter.test(node)) {
			super.visit(node);
		}
		// Unlike the other resolvers, false is returned, so the children of a creation are never
		// visited: a creation nested in another's arguments or anonymous body is not checked.
		return false;
	}

	@Override
	public void reportDiamond(ParameterizedType old, List<Type> typeArguments) {
		int weight = this.rule.getWeight();
		// The type is copied before its argument list is cleared, so the visited tree keeps its
		// arguments; for example ArrayList<String> yields the preview ArrayList<>.
		ParameterizedType newParamaterizedType = (ParameterizedType) ASTNode.copySubtree(old.getAST(), old);  
		List<Type> newTypeArguments = newParamaterizedType.typeArguments();
		newTypeArguments.clear();
		int highlightLength = 0;
		// The marker spans the parent of the type, for example the whole new expression, while the
		// line number comes from the type's own start.
		ASTNode parent = old.getParent();
		int offset = parent.getStartPosition();
		int length = parent.getLength();
		CompilationUnit compilationUnit = getCompilationUnit();
		int lineNumber = compilationUnit.getLineNumber(old.getStartPosition());
		IJavaElement javaElement = compilationUnit.getJavaElement();
		addMarkerEvent(new ReportBuilder()
				.withResolverName("DiamondOperatorResolver")
				.withName(rule.getName())
				.withMessage(rule.getDescription())
				.withJavaElement(javaElement)
				.withHighlightLength(highlightLength)
				.withOffset(offset)
				.withCodePreview(newParamaterizedType.toString())
				.withLength(length)
				.withWeight(weight)
				.withLineNumber(lineNumber)
				.build());
	}

}
