/*
 * Tracks one iterator variable around one loop to decide whether the loop can become an enhanced
 * for, then performs that rewrite. The iterator's declaration fragment must be initialized by a
 * no-argument iterator() call on a named, non-raw Iterable, whose name is recorded. The enclosing
 * declaration then becomes iteratorDeclaration along with its element type. Each later occurrence
 * of the iterator name must lie inside loopStatement and be either a hasNext() call that is the
 * loop's direct child or one next() call whose nearest loop is loopStatement; anything else calls
 * reset. isReadyToRewrite reports whether every piece was found before rewriteToEnhancedFor builds
 * the replacement through astRewrite.
 */
package eu.zaldevex.core;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.jdt.core.dom.ASTMatcher;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.EnhancedForStatement;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ExpressionStatement;
import org.eclipse.jdt.core.dom.ForStatement;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.Name;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.Statement;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.VariableDeclarationExpression;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.VariableDeclarationStatement;
import org.eclipse.jdt.core.dom.WhileStatement;

import eu.zaldevex.rules.api.AbstractASTRuleVisitor;
import eu.zaldevex.rules.api.AnnotationMatcher;
import eu.zaldevex.rules.api.AstNodeFactory;
import eu.zaldevex.rules.api.NodeUtils;

/**
 * Visitor which searches for the declaration and all occurrences of an
 * iterator used by a loop. If the iterator is only used through
 * {@code hasNext()} in the loop condition and a single {@code next()} call in
 * the loop body, the loop can be rewritten to an enhanced for loop over the
 * iterable.
 */
@SuppressWarnings("nls")
public class IteratorLoopVisitor extends AbstractASTRuleVisitor {
    /**
     * Set to null by reset, which turns the later visit methods into no-ops because their checks
     * start with iteratorName != null.
     */
    private SimpleName iteratorName;
    private Statement loopStatement;
    private Name iterableName = null;
    private ASTNode iteratorDeclaration = null;
    private Type elementType = null;
    private MethodInvocation nextInvocation = null;
    /**
     * True while the walk is outside loopStatement: it is cleared on entering that loop and set
     * again on leaving it, and reset leaves it unchanged.
     */
    private boolean outsideLoop = true;

    /**
     * loopStatement is compared by identity during the walk, so it must be a node from the same
     * tree that is visited.
     */
    public IteratorLoopVisitor(SimpleName iteratorName, Statement loopStatement) {
        this.iteratorName = iteratorName;
        this.loopStatement = loopStatement;
    }

    /*
     * We set a boolean in order to prohibit the use of iterators outside the
     * loop body.
     */

    @Override
    public boolean visit(ForStatement statement) {
        // Identity comparison: only the loop given to the constructor toggles outsideLoop, not
        // nested or sibling loops.
        if (loopStatement == statement) {
            outsideLoop = false;
        }
        return true;
    }

    @Override
    public void endVisit(ForStatement statement) {
        if (loopStatement == statement) {
            outsideLoop = true;
        }
    }

    @Override
    public boolean visit(WhileStatement statement) {
        // Same toggle as for ForStatement, so loopStatement may be either loop kind; a do-while
        // never clears outsideLoop.
        if (loopStatement == statement) {
            outsideLoop = false;
        }
        return true;
    }

    @Override
    public void endVisit(WhileStatement statement) {
        if (loopStatement == statement) {
            outsideLoop = true;
        }
    }

    /*
     * Finds the iterator declaration initialized by x.iterator() on a
     * non-raw Iterable and collects the iterableName.
     */

    @Override
    public boolean visit(VariableDeclarationFragment fragment) {
        // Matches the fragment by identifier only, then requires a no-argument iterator() call on
        // a simple or qualified name such as list.iterator() or holder.list.iterator(); a call on
        // a method result such as getList().iterator() does not match.
        if (iteratorName != null && fragment.getName()
            .getIdentifier()
            .equals(iteratorName.getIdentifier()) && fragment
                .getInitializer() instanceof MethodInvocation) {
            MethodInvocation initializer = (MethodInvocation) fragment
                .getInitializer();
            if ("iterator".equals(initializer.getName()
                .getFullyQualifiedName())
                && initializer.arguments()
                    .isEmpty()
                && initializer.getExpression() != null
                && initializer.getExpression() instanceof Name) {
                Expression expression = initializer.getExpression();
                ITypeBinding binding = expression.resolveTypeBinding();
                boolean rawType = binding.isRawType();
                // The receiver's type must match Iterable and must not be raw, so an iterator
                // taken from an unparameterized List is not accepted.
                if (AnnotationMatcher
                    .matchesAnyType(binding,
                            Collections.singletonList(Iterable.class
                                .getName()))
                    && !rawType) {
                    iterableName = (Name) expression;
                    // Returning false skips the fragment's children, so the iterator name in its
                    // own declaration never reaches visit(SimpleName).
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void endVisit(VariableDeclarationStatement statement) {
        // endVisit runs after the fragment's visit, so iterableName is already known here. The
        // iteratorDeclaration == null check keeps only the first match, and a statement with two
        // fragments is not accepted.
        if (isSingleIteratorDeclaration(statement.fragments())) {
            this.iteratorDeclaration = statement;
            this.elementType = NodeUtils
                .getElementType(getIteratorDeclaration());
        }
    }

    @Override
    public void endVisit(VariableDeclarationExpression statement) {
        if (isSingleIteratorDeclaration(statement.fragments())) {
            this.iteratorDeclaration = statement;
            this.elementType = NodeUtils
                .getElementType(getIteratorDeclaration());
        }
    }

    /**
     * The list is the fragments of either declaration kind; only its size is checked.
     */
    private boolean isSingleIteratorDeclaration(List list) {
        return iteratorName != null &&
            iterableName != null &&
            iteratorDeclaration == null &&
            1 == list.size();
    }

    /*
     * We check at visit(SimpleName)'s time the iterator's usage by checking its
     * parents.
     */

    @Override
    public boolean visit(SimpleName name) {
        // ASTMatcher compares SimpleName identifiers, and the NAME_PROPERTY test ignores a method
        // name spelled like the iterator, as in foo.it().
        if (iteratorName != null &&
            iteratorDeclaration != null &&
            new ASTMatcher().match(name, iteratorName) &&
            MethodInvocation.NAME_PROPERTY != name.getLocationInParent()) {

            // Any use before the loop is entered or after it ends disqualifies the iterator, for
            // example it.remove() after the loop. Inside the loop the name must be a call
            // receiver; passing it as an argument or assigning it also resets.
            if (outsideLoop) {
                // the iterator is used outside the loop
                this.reset();
                return false;
            } else if (MethodInvocation.EXPRESSION_PROPERTY == name
                .getLocationInParent()) {
                return checkIteratorUsage(name);
            } else {
                // Here, only EXPRESSION_PROPERTY is ok.
                this.reset();
                return false;
            }
        }
        return true;
    }

    /**
     * Allows next() once, wherever its nearest enclosing loop is loopStatement, and hasNext() only
     * as the loop's direct child, as in while (it.hasNext()) or for (; it.hasNext();). Any other
     * method, such as it.remove(), resets. Returning true lets the walk descend into the call.
     */
    private boolean checkIteratorUsage(SimpleName name) {
        MethodInvocation parent = (MethodInvocation) name.getParent();

        if ("next".equals(parent.getName()
            .getFullyQualifiedName())) {
            if (nextInvocation != null) {
                // make sure only one call to next() per iteration is allowed.
                this.reset();
                return false;
            }
            // For while (a.hasNext()) { for (...) { a.next(); } } the nearest loop of next() is
            // the inner for, so the iterator is rejected.
            if (findEnclosingLoop(name) != loopStatement) {
                // make sure next() is in the scope of the
                // correct loop.
                this.reset();
                return false;
            }
            nextInvocation = parent;
            return true;
        } else if ("hasNext".equals(parent.getName()
            .getFullyQualifiedName()) &&
            parent.getParent() == loopStatement) {
            return true;
        }
        this.reset();
        return false;

    }

    /*
     * Note that this method can only find ForStatement, WhileStatement or
     * EnhancedForStatement.
     */
    private Statement findEnclosingLoop(ASTNode node) {
        if (node == null) {
            return null;
        }
        ASTNode parent = node.getParent();

        // Climbs one parent per call. At the root the parent is null, which fails every test, so
        // the next call returns null.
        return (ForStatement.class.isInstance(parent) ||
            WhileStatement.class.isInstance(parent) ||
            EnhancedForStatement.class.isInstance(parent))
                    ? (Statement) node.getParent()
                    : findEnclosingLoop(parent);
    }

    /**
     * Requires isReadyToRewrite to be true, because the next() call and element type are used
     * without checks. A one-fragment statement such as T x = it.next(); becomes the loop parameter
     * x and is removed; a SingleVariableDeclaration parent is moved as is; otherwise a fresh name
     * is generated.
     */
    public boolean rewriteToEnhancedFor(Statement loop, Statement body,
            Map<String, Integer> usedNames, String name) {

        // move the element type taken from the iterator declaration
        elementType = (Type) astRewrite.createMoveTarget(elementType);

        MethodInvocation invocation = getNextInvocation();
        SingleVariableDeclaration declaration = null;

        if (invocation.getParent() instanceof SingleVariableDeclaration) {
            declaration = (SingleVariableDeclaration) astRewrite
                .createMoveTarget(invocation.getParent());
            astRewrite.remove(invocation.getParent(), null);
        } else if (invocation.getParent() instanceof VariableDeclarationFragment &&
            invocation.getParent()
                .getParent() instanceof VariableDeclarationStatement) {

            VariableDeclarationFragment parent = (VariableDeclarationFragment) invocation
                .getParent();
            VariableDeclarationStatement declarationStatement = (VariableDeclarationStatement) parent
                .getParent();
            if (1 == declarationStatement.fragments()
                .size()) {
                declaration = AstNodeFactory.createSingleVariableDeclaration(body.getAST(),
                        (SimpleName) astRewrite.createMoveTarget(parent.getName()), elementType);
                astRewrite.remove(declarationStatement, null);
            }
        }

        // The first use of a base name keeps it unchanged and stores 2, and later uses append the
        // stored counter: three loops asking for "e" get e, e2 and e3.
        if (declaration == null) {
            if (usedNames.get(name) == null) {
                usedNames.put(name, 2);
            } else {
                Integer suffix = usedNames.get(name);
                usedNames.put(name, suffix + 1);
                name += suffix;
            }

            declaration = AstNodeFactory.createSingleVariableDeclaration(body.getAST(),
                    AstNodeFactory.createSimpleName(body.getAST(), name), elementType);
            // A bare it.next(); statement is deleted, while a next() inside a larger expression,
            // such as use(it.next()), is replaced by the new loop variable.
            if (invocation
                .getParent() instanceof ExpressionStatement) {
                astRewrite.remove(invocation.getParent(), null);
            } else {
                astRewrite.replace(invocation, AstNodeFactory.createSimpleName(body.getAST(), name), null);
            }
        }

        // The body and the iterable expression are moved, not copied, into the new loop, which
        // then replaces the original loop; the iterator declaration is removed separately, and the
        // method always returns true.
        EnhancedForStatement enhancedFor = AstNodeFactory.createEnhancedForStatement(body.getAST(),
                (Statement) astRewrite.createMoveTarget(body),
                (Expression) astRewrite.createMoveTarget(
                        this.getIterableName()),
                declaration);

        // Replace the loop statement with the enhanced for loop.
        astRewrite.replace(loop, enhancedFor, null);

        // Remove the iterator.
        astRewrite.remove(this.getIteratorDeclaration(), null);

        return true;
    }

    /**
     * Clears all state except outsideLoop. Afterwards isReadyToRewrite is false, and because
     * iteratorName is null no later visit collects anything.
     */
    public void reset() {
        iteratorName = null;
        loopStatement = null;
        iterableName = null;
        iteratorDeclaration = null;
        elementType = null;
        nextInvocation = null;
    }

    /*
     * The iterable, the iterator declaration, the single next() call and the
     * element type must all be known.
     */
    public boolean isReadyToRewrite() {
        return iterableName != null && iteratorDeclaration != null && nextInvocation != null && elementType != null;
    }

    public ASTNode getIteratorDeclaration() {
        return iteratorDeclaration;
    }

    public SimpleName getIteratorName() {
        return iteratorName;
    }

    public Name getIterableName() {
        return iterableName;
    }

    public MethodInvocation getNextInvocation() {
        return nextInvocation;
    }
}
