/*
 * Merges catch clauses of a try statement that share a variable name and an equal body into one
 * multi-catch clause. For each clause not yet merged, visit collects later clauses whose bodies
 * match it under CallMatcher, whose parameter is never assigned, and whose types are unrelated to
 * every clause from the first one up to the candidate. A group of two or more keeps the first
 * clause, gives it a union of all the group's types, and removes the rest. The joined list carries
 * state across iterations. onRewrite and the resolve hook run once for each try that changed.
 */
package eu.zaldevex.core;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTMatcher;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.CatchClause;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.SuperMethodInvocation;
import org.eclipse.jdt.core.dom.TryStatement;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.UnionType;
import org.eclipse.jdt.core.dom.rewrite.ListRewrite;

import eu.zaldevex.rules.api.AbstractASTRuleVisitor;
import eu.zaldevex.rules.api.NodeUtils;

/**
 * Joins catch clauses with equal bodies into one multi-catch clause.
 */
public class AbstractTryStatementResolver extends AbstractASTRuleVisitor {

	@Override
	public boolean visit(TryStatement tryStatement) {
		List<CatchClause> clauses = NodeUtils.convertToTypedList(tryStatement.catchClauses(), CatchClause.class);
		List<CatchClause> joined = new ArrayList<>();
		ListRewrite clausesRewrite = astRewrite.getListRewrite(tryStatement, TryStatement.CATCH_CLAUSES_PROPERTY);
		boolean changed = false;
		for (int i = 0; i < clauses.size(); i++) {
			CatchClause first = clauses.get(i);
			// A clause already merged into an earlier group is skipped, as is one that assigns its
			// parameter, because a multi-catch parameter is final.
			if (joined.contains(first) || isAssigned(first)) {
				continue;
			}
			List<CatchClause> group = new ArrayList<>();
			group.add(first);
			for (int j = i + 1; j < clauses.size(); j++) {
				CatchClause candidate = clauses.get(j);
				// The candidate's types move up to the first clause's position, so they must not
				// be related to any clause from i to j - 1. For example, with catch (IOException
				// e) {...} catch (RuntimeException e) {...} catch (FileNotFoundException e) {...},
				// the third clause relates to the first and is rejected.
				if (!joined.contains(candidate) && candidate.getException()
					.getName()
					.getIdentifier()
					.equals(first.getException()
						.getName()
						.getIdentifier())
						&& first.getBody()
							.subtreeMatch(new CallMatcher(), candidate.getBody())
						&& !isAssigned(candidate) && isUnrelated(candidate, clauses.subList(i, j))) {
					group.add(candidate);
				}
			}
			// A group holding only the first clause has nothing to join.
			if (group.size() < 2) {
				continue;
			}
			AST ast = tryStatement.getAST();
			// Each clause's types are flattened, so joining catch (A | B e) with catch (C e)
			// yields A | B | C.
			UnionType union = ast.newUnionType();
			for (CatchClause clause : group) {
				for (Type type : types(clause)) {
					union.types()
						.add(astRewrite.createCopyTarget(type));
				}
				// Only the first clause stays; its body stands for the removed bodies, which
				// matched it.
				if (clause != first) {
					clausesRewrite.remove(clause, null);
				}
			}
			astRewrite.replace(first.getException()
				.getType(), union, null);
			// Marks the group so that the outer loop and later candidate scans skip these clauses.
			joined.addAll(group);
			changed = true;
		}
		if (changed) {
			onRewrite();
			resolve(tryStatement);
		}
		// Returning true also visits nested try statements inside the bodies.
		return true;
	}

	/**
	 * Called with each try statement whose catch clauses were joined; does nothing here.
	 */
	public void resolve(TryStatement tryStatement) {
		// hook for resolvers
	}

	/**
	 * A union type gives its alternatives; any other type gives a one-element list.
	 */
	private static List<Type> types(CatchClause clause) {
		Type type = clause.getException()
			.getType();
		if (type instanceof UnionType union) {
			return NodeUtils.convertToTypedList(union.types(), Type.class);
		}
		return List.of(type);
	}

	/**
	 * Neither type of the candidate is a subtype of a type of the other clauses, nor the other way
	 * round, so the order of the clauses does not matter.
	 */
	private static boolean isUnrelated(CatchClause candidate, List<CatchClause> others) {
		for (Type type : types(candidate)) {
			ITypeBinding binding = type.resolveBinding();
			for (CatchClause other : others) {
				for (Type otherType : types(other)) {
					ITypeBinding otherBinding = otherType.resolveBinding();
					// An unresolved binding counts as related, so it blocks the merge.
					if (binding == null || otherBinding == null || binding.isSubTypeCompatible(otherBinding)
							|| otherBinding.isSubTypeCompatible(binding)) {
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * A multi-catch parameter is implicitly final, so no body may assign it.
	 */
	private static boolean isAssigned(CatchClause clause) {
		IVariableBinding variable = clause.getException()
			.resolveBinding();
		// A one-element array lets the anonymous visitor record the result; with an unresolved
		// parameter binding, no assignment is ever found.
		boolean[] assigned = { false };
		clause.getBody()
			.accept(new ASTVisitor() {
				@Override
				public boolean visit(Assignment assignment) {
					// Only a plain simple name on the left side counts, e.g. e = other or e += x.
					if (assignment.getLeftHandSide() instanceof SimpleName name && variable != null
							&& variable.isEqualTo(name.resolveBinding())) {
						assigned[0] = true;
					}
					return true;
				}
			});
		return assigned[0];
	}

	/**
	 * Matches bodies by syntax and each call also by the method or constructor it resolves to,
	 * since the same call may pick another overload for each caught type.
	 */
	private static class CallMatcher extends ASTMatcher {

		@Override
		public boolean match(MethodInvocation node, Object other) {
			// super.match returns false when other is not a MethodInvocation, so the cast runs
			// only after it has passed.
			return super.match(node, other)
					&& isSame(node.resolveMethodBinding(), ((MethodInvocation) other).resolveMethodBinding());
		}

		@Override
		public boolean match(SuperMethodInvocation node, Object other) {
			return super.match(node, other)
					&& isSame(node.resolveMethodBinding(), ((SuperMethodInvocation) other).resolveMethodBinding());
		}

		@Override
		public boolean match(ClassInstanceCreation node, Object other) {
			return super.match(node, other) && isSame(node.resolveConstructorBinding(),
					((ClassInstanceCreation) other).resolveConstructorBinding());
		}

		private static boolean isSame(IMethodBinding binding, IMethodBinding other) {
			// An unresolved binding never matches, so bodies with unresolved calls stay apart.
			return binding != null && binding.isEqualTo(other);
		}
	}
}
