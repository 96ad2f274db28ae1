package eu.zaldevex.example;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.Predicate;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.CompilationUnit;

import eu.zaldevex.TestWorkspace;
import eu.zaldevex.rules.api.AbstractRule;
import eu.zaldevex.rules.api.Resolvable;
import eu.zaldevex.rules.api.RuleResult2;

/**
 * Runs one rule or resolver on Java files, as a host would: {@code RunExample <class> <file.java>...}.
 * A rule prints the rewritten source of each file, a resolver one line per marker.
 */
public final class RunExample {

	private RunExample() {
	}

	public static void main(String[] args) throws Exception {
		String className = args[0].contains(".") ? args[0] : "eu.zaldevex.core." + args[0]; //$NON-NLS-1$ //$NON-NLS-2$
		Class<?> type = Class.forName(className);
		try {
			for (int i = 1; i < args.length; i++) {
				String source = Files.readString(Paths.get(args[i]));
				CompilationUnit astRoot = TestWorkspace.parse(source);
				if (AbstractRule.class.isAssignableFrom(type)) {
					AbstractRule<?> rule = (AbstractRule<?>) type.getConstructor().newInstance();
					System.out.println(TestWorkspace.rewrite(astRoot, rule.apply(astRoot)));
				} else {
					Predicate<ASTNode> all = node -> true;
					Object resolver = type.getConstructor(Predicate.class).newInstance(all);
					astRoot.accept((ASTVisitor) resolver);
					for (RuleResult2 marker : ((Resolvable) resolver).getMarkerEvents()) {
						System.out.println(marker.getResolverName() + " line " + marker.getLineNumber() //$NON-NLS-1$
								+ " offset " + marker.getOffset() + " length " + marker.getLength() + ": " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
								+ marker.getCodePreview());
					}
				}
			}
		} finally {
			TestWorkspace.stop();
		}
	}
}
