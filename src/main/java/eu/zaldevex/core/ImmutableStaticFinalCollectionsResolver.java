/*
 * Filters variable declaration fragments through the predicate before the inherited
 * field-declaration analysis runs on them. Each fragment that analysis reports is turned into a
 * marker by ResultFactory, using this resolver's name and descriptor.
 */
package eu.zaldevex.core;

import java.util.function.Predicate;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;

import eu.zaldevex.rules.api.Resolvable;
import eu.zaldevex.rules.api.RuleDescriptor;

public class ImmutableStaticFinalCollectionsResolver extends AbstractFieldDeclarationRule implements Resolvable {

	public static final String RESOLVER_NAME = "ImmutableStaticFinalCollectionsResolver"; //$NON-NLS-1$

	private Predicate<ASTNode> predicate;

	private RuleDescriptor descriptor;

	public ImmutableStaticFinalCollectionsResolver(Predicate<ASTNode> predicate) {
		super("1.8");//$NON-NLS-1$
		this.predicate = predicate;
		this.descriptor = RuleDescriptorFactory.findByRuleId("ImmutableStaticFinalCollections"); //$NON-NLS-1$
	}

	@Override
	public RuleDescriptor getRuleDescriptor() {
		return descriptor;

	}

	@Override
	public boolean visit(VariableDeclarationFragment fragment) {
		if (predicate.test(fragment)) {
			// For accepted fragments the superclass result decides whether children are visited;
			// rejected fragments return true so traversal continues below them.
			return super.visit(fragment);
		}
		return true;
	}

	@Override
	public void reportIssue(VariableDeclarationFragment node) {
		// Offset, length and message building are left to ResultFactory, which receives the
		// compilation unit, the fragment and the descriptor.
		addMarkerEvent(ResultFactory.createResult(getCompilationUnit(), node, RESOLVER_NAME,
				descriptor));
	}

}
