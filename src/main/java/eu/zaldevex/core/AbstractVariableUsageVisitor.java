/*
 * Collects how one index-accessed variable is used while a subclass walks the syntax tree, to
 * decide whether those uses can be converted. Subclasses decide which names match, which are
 * excluded and what a use means in direct mode. handleArrayAccess and handleGetInvocation route
 * each matching name through the shared mode flags. In indexed mode, element reads of the form
 * a[...] or a.get(x) are recorded in writeNodes, and the first one that is itself a declaration
 * initializer fixes initializedName and initializedFragment. Other shapes set a blocking flag, and
 * isConvertible succeeds only when no flag is set and at least one access was recorded.
 */
package eu.zaldevex.core;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.AnonymousClassDeclaration;
import org.eclipse.jdt.core.dom.ArrayAccess;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.InfixExpression;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.NumberLiteral;
import org.eclipse.jdt.core.dom.PostfixExpression;
import org.eclipse.jdt.core.dom.PrefixExpression;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.VariableDeclarationExpression;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;

import eu.zaldevex.rules.api.NodeUtils;

/**
 * Base visitor which tracks the usages of a name accessed by index, either as
 * an array or through {@code get(i)} calls.
 */
@SuppressWarnings("nls")
public abstract class AbstractVariableUsageVisitor extends ASTVisitor {

    /**
     * Compared against NumberLiteral.getToken(), so only the exact source text counts: "1" and "0"
     * match, while "1L", "0x0" or "00" do not.
     */
    protected static final String oneLiteral = "1";
    protected static final String zeroLiteral = "0";
    private static final String getMethodName = "get";

    /**
     * Only the identifier of this name is compared, so any SimpleName with the same spelling
     * counts as the tracked variable in handleGetInvocation and isArrayAccessOf.
     */
    private SimpleName trackedName;

    /**
     * Set by the first recorded access that is a declaration initializer, such as int x = a[i];
     * the null checks in the handle methods keep later initializers from overwriting it.
     */
    protected SimpleName initializedName;
    protected VariableDeclarationFragment initializedFragment;
    /**
     * Filled only through addReadNode, which subclasses call; getReadNodes returns this list
     * itself, so callers see and can change the live contents.
     */
    private List<ASTNode> readNodes;
    /**
     * True when the tracked type has a single type argument that is itself parameterized, for
     * example List<List<String>>; only then are raw-typed targets of get calls checked.
     */
    private boolean rawTyped = false;
    /**
     * Together with directMode and flagged, selects the branch taken by handleArrayAccess and
     * handleGetInvocation; being protected, subclasses can switch them while visiting.
     */
    protected boolean indexedAccessAllowed = false;

    // mode of operation
    protected boolean directMode = true;
    /**
     * When set and indexed access is not allowed, or the name is excluded, a matching use counts
     * as a mutation. directMode starts true, so until a subclass clears it every matching use goes
     * to handleDirectUse.
     */
    protected boolean flagged = false;

    // non-convertible cases
    private boolean parentUsed = false;
    /**
     * parentUsed is set by a get call whose result is discarded as its own statement,
     * rawCollectionUsed by a get result stored in a raw-typed target. Like mutated and escaped,
     * neither is ever cleared, and each makes isConvertible false.
     */
    private boolean rawCollectionUsed = false;

    /**
     * Holds the accepted element accesses in visiting order: ArrayAccess nodes and get
     * MethodInvocation nodes. isConvertible requires at least one entry.
     */
    private List<ASTNode> writeNodes;
    private boolean mutated = false;
    private boolean escaped = false;

    /**
     * Resolves the tracked name's type binding right away to compute rawTyped, so the name must
     * have a resolvable type binding when the visitor is created; both node lists start empty.
     */
    protected AbstractVariableUsageVisitor(SimpleName trackedName) {
        this.trackedName = trackedName;
        this.rawTyped = isNestedParameterized(trackedName);
        readNodes = new ArrayList<>();
        writeNodes = new ArrayList<>();
    }

    /**
     * Example: List<Map<K, V>> has one argument that is itself parameterized, giving true;
     * List<String>, a raw List, or Map<K, List<V>> with two arguments all give false.
     */
    private boolean isNestedParameterized(SimpleName name) {
        ITypeBinding binding = name.resolveTypeBinding();
        if (binding.isParameterizedType()) {
            ITypeBinding[] typeArguments = binding.getTypeArguments();
            return typeArguments.length == 1 && typeArguments[0]
                .isParameterizedType();
        }
        return false;
    }

    /**
     * Returning false stops descent, so names inside an anonymous class body are neither recorded
     * nor flagged.
     */
    public boolean visit(AnonymousClassDeclaration declaration) {
        // skip anonymous classes entirely
        return false;
    }

    /**
     * Matches only a plain assignment to a simple-name left side with the same identifier and a
     * literal whose token text is exactly "0". Tokens such as "0L" or "00" do not count.
     */
    protected boolean isResetToZero(SimpleName name, Expression expression) {
        boolean result = false;
        if (ASTNode.ASSIGNMENT == expression.getNodeType()) {
            Assignment assignment = (Assignment) expression;
            Expression leftHandSide = assignment.getLeftHandSide();
            Expression rightHandSide = assignment.getRightHandSide();

            // Compound forms such as i += 0 fail the operator test, and a left side such as this.i
            // is a field access, not a SimpleName, so it fails too.
            if (Assignment.Operator.ASSIGN.equals(assignment.getOperator()) &&
                ASTNode.SIMPLE_NAME == leftHandSide.getNodeType() &&
                ((SimpleName) leftHandSide).getIdentifier()
                    .equals(name.getIdentifier()) &&
                ASTNode.NUMBER_LITERAL == rightHandSide.getNodeType() &&
                zeroLiteral.equals(((NumberLiteral) rightHandSide).getToken())) {
                result = true;
            }
        }

        return result;
    }

    public SimpleName getInitializedName() {
        return initializedName;
    }

    public List<ASTNode> getReadNodes() {
        return readNodes;
    }

    protected void addReadNode(ASTNode node) {
        this.readNodes.add(node);
    }

    public List<ASTNode> getWriteNodes() {
        return writeNodes;
    }

    private void addWriteNode(ASTNode node) {
        this.writeNodes.add(node);
    }

    protected boolean isDirectMode() {
        return directMode;
    }

    protected boolean isIndexedAccessAllowed() {
        return indexedAccessAllowed;
    }

    private boolean isFlagged() {
        return flagged;
    }

    protected void markMutated() {
        this.mutated = true;
    }

    public VariableDeclarationFragment getInitializedFragment() {
        return initializedFragment;
    }

    private void markEscaped() {
        this.escaped = true;
    }

    private void markParentUsed() {
        this.parentUsed = true;
    }

    /**
     * Recognizes i++, ++i, i += 1, i = i + 1 and i = 1 + i for the given identifier. Forms such as
     * i--, i += 2, i = i + 1 + 1 (extended operands) and i = j + 1 all return false.
     */
    protected boolean isIncrementOf(Expression expression, SimpleName name) {
        boolean result = false;
        int nodeType = expression.getNodeType();
        if (ASTNode.POSTFIX_EXPRESSION == nodeType) {
            PostfixExpression postfix = (PostfixExpression) expression;
            Expression operand = postfix.getOperand();
            if (ASTNode.SIMPLE_NAME == operand.getNodeType() &&
                ((SimpleName) operand).getIdentifier()
                    .equals(name.getIdentifier()) &&
                PostfixExpression.Operator.INCREMENT
                    .equals(postfix.getOperator())) {
                result = true;
            }
        } else if (ASTNode.ASSIGNMENT == nodeType) {
            Assignment assignment = (Assignment) expression;
            Expression leftHandSide = assignment.getLeftHandSide();
            Expression rightHandSide = assignment.getRightHandSide();

            if (ASTNode.SIMPLE_NAME == leftHandSide.getNodeType() &&
                ((SimpleName) leftHandSide).getIdentifier()
                    .equals(name.getIdentifier())) {
                if (ASTNode.INFIX_EXPRESSION == rightHandSide.getNodeType()) {
                    InfixExpression infix = (InfixExpression) rightHandSide;
                    Expression leftOperand = infix.getLeftOperand();
                    Expression rightOperand = infix.getRightOperand();
                    // The ASSIGN test sits inside the infix branch, so i += i + 1 is rejected even
                    // though its right side is an infix sum with the identifier and "1".
                    if (Assignment.Operator.ASSIGN.equals(assignment.getOperator()) &&
                        !infix.hasExtendedOperands() && InfixExpression.Operator.PLUS
                        .equals(infix.getOperator()) &&
                        ((ASTNode.SIMPLE_NAME == leftOperand.getNodeType() && ((SimpleName) leftOperand)
                            .getIdentifier()
                            .equals(name.getIdentifier()) &&
                            ASTNode.NUMBER_LITERAL == rightOperand
                                .getNodeType() &&
                            oneLiteral.equals(((NumberLiteral) rightOperand)
                                .getToken()))
                            ||
                            (ASTNode.SIMPLE_NAME == rightOperand.getNodeType() && ((SimpleName) rightOperand)
                                .getIdentifier()
                                .equals(name.getIdentifier()) &&
                                ASTNode.NUMBER_LITERAL == leftOperand
                                    .getNodeType() &&
                                oneLiteral
                                    .equals(((NumberLiteral) leftOperand)
                                        .getToken())))) {
                        result = true;
                    }
                } else if (ASTNode.NUMBER_LITERAL == rightHandSide
                    .getNodeType() &&
                    oneLiteral.equals(((NumberLiteral) rightHandSide)
                        .getToken())
                    &&
                    Assignment.Operator.PLUS_ASSIGN
                        .equals(assignment.getOperator())) {
                    result = true;
                }
            }
        } else if (ASTNode.PREFIX_EXPRESSION == nodeType) {
            PrefixExpression prefix = (PrefixExpression) expression;
            Expression operand = prefix.getOperand();
            if (ASTNode.SIMPLE_NAME == operand.getNodeType() &&
                ((SimpleName) operand).getIdentifier()
                    .equals(name.getIdentifier()) &&
                PrefixExpression.Operator.INCREMENT
                    .equals(prefix.getOperator())) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Checks only the literal token, not which variable is assigned: an Assignment with any
     * operator whose right side is "0", a declaration expression's fragment initializer, or a
     * single fragment's initializer. Other node types, a missing initializer or a non-literal
     * initializer give false.
     */
    protected boolean isZeroInitialized(ASTNode node) {
        boolean result = false;

        if (ASTNode.ASSIGNMENT == node.getNodeType()) {
            Expression rightHandSide = ((Assignment) node).getRightHandSide();
            if (ASTNode.NUMBER_LITERAL == rightHandSide.getNodeType()) {
                result = ((NumberLiteral) rightHandSide).getToken()
                    .equals(zeroLiteral);
            }
        } else if (ASTNode.VARIABLE_DECLARATION_EXPRESSION == node
            .getNodeType()) {
            VariableDeclarationFragment fragment = NodeUtils
                .findFirstOfType(((VariableDeclarationExpression) node).fragments(),
                        VariableDeclarationFragment.class)
                .orElse(null);
            // When no fragment is found, orElse(null) leaves the result false.
            if (fragment != null) {
                Expression initializer = fragment.getInitializer();
                if (initializer != null &&
                    ASTNode.NUMBER_LITERAL == initializer.getNodeType()) {
                    result = ((NumberLiteral) initializer).getToken()
                        .equals(zeroLiteral);
                }
            }
        } else if (ASTNode.VARIABLE_DECLARATION_FRAGMENT == node
            .getNodeType()) {
            Expression initializer = ((VariableDeclarationFragment) node)
                .getInitializer();
            if (initializer != null &&
                ASTNode.NUMBER_LITERAL == initializer.getNodeType()) {
                result = ((NumberLiteral) initializer).getToken()
                    .equals(zeroLiteral);
            }
        }

        return result;
    }

    /**
     * True for the array operand of a[...] where the array is the tracked identifier. A store such
     * as a[i] = x, or an increment or decrement such as a[i]++, yields false because the element is
     * written.
     */
    private boolean isArrayAccessOf(SimpleName simpleName, SimpleName name) {
        ASTNode parent = simpleName.getParent();
        boolean result = false;
        // For a[i] += 1 the ArrayAccess is the assignment's left side and is rejected, while -a[i]
        // is a prefix expression with another operator and still counts as a read. If the name is
        // the index, as in b[a], the array operand is b and the result is false.
        if (ASTNode.ARRAY_ACCESS == parent.getNodeType() && parent
            .getLocationInParent() != Assignment.LEFT_HAND_SIDE_PROPERTY && parent
                .getLocationInParent() != PostfixExpression.OPERAND_PROPERTY &&
            !(parent.getLocationInParent() == PrefixExpression.OPERAND_PROPERTY &&
                (PrefixExpression.Operator.INCREMENT.equals(((PrefixExpression) parent.getParent()).getOperator()) ||
                    PrefixExpression.Operator.DECREMENT.equals(((PrefixExpression) parent.getParent()).getOperator())))) {
            Expression array = ((ArrayAccess) parent).getArray();
            if (ASTNode.SIMPLE_NAME == array.getNodeType()) {
                result = ((SimpleName) array).getIdentifier()
                    .equals(name.getIdentifier());
            }
        }
        return result;
    }

    /**
     * Names that do not match are ignored and direct mode defers to the subclass. Indexed mode
     * records a read of the tracked array or marks the variable escaped. When indexed access is
     * not allowed, or the name is excluded, a flagged visitor marks it mutated.
     */
    protected void handleArrayAccess(SimpleName name) {
        if (!matchesTrackedName(name)) {
            return;
        } else if (isDirectMode()) {
            handleDirectUse(name);
        } else if (isIndexedAccessAllowed() && !isExcluded(name)) {
            if (isArrayAccessOf(name, trackedName)) {
                ArrayAccess parent = (ArrayAccess) name.getParent();
                // Records the whole ArrayAccess node, so callers get the a[i] expression rather
                // than the bare name.
                addWriteNode(parent);
                // Only the first access that is itself an initializer is kept: for int x = a[i];
                // int y = a[j]; initializedName stays x.
                if (initializedName == null &&
                    VariableDeclarationFragment.INITIALIZER_PROPERTY == parent
                        .getLocationInParent()) {
                    VariableDeclarationFragment fragment = (VariableDeclarationFragment) parent
                        .getParent();
                    this.initializedName = fragment.getName();
                    this.initializedFragment = fragment;
                }
            } else {
                // Reached for an array access that is a store, an increment or decrement target,
                // or whose array is not the tracked name.
                markEscaped();
            }
        } else if (isFlagged()) {
            markMutated();
        }
    }

    /**
     * Uses the same dispatch as handleArrayAccess, but in indexed mode the name must belong to a
     * one-argument get call whose receiver is the tracked identifier. Any other parent, or a call
     * to a different method, marks the variable escaped.
     */
    protected void handleGetInvocation(SimpleName name) {
        if (!matchesTrackedName(name)) {
            return;
        }

        ASTNode parent = name.getParent();

        if (isDirectMode()) {
            handleDirectUse(name);
        } else if (isIndexedAccessAllowed() && !isExcluded(name)) {
            if (ASTNode.METHOD_INVOCATION == parent.getNodeType()) {
                MethodInvocation invocation = (MethodInvocation) parent;
                @SuppressWarnings("unchecked")
                List<Expression> arguments = invocation.arguments();
                Expression expression = invocation.getExpression();
                if (getMethodName.equals(invocation.getName()
                    .getIdentifier())
                    && arguments.size() == 1
                    && expression != null
                    && expression.getNodeType() == ASTNode.SIMPLE_NAME
                    && ((SimpleName) expression).getIdentifier()
                        .equals(trackedName.getIdentifier())) {
                    // The checks run in order: a discarded result blocks conversion first, then
                    // the raw-target test, and only otherwise is the call recorded.
                    if (ASTNode.EXPRESSION_STATEMENT == invocation.getParent()
                        .getNodeType()) {
                        // a get(i) call whose result is discarded
                        markParentUsed();
                        return;
                    } else if (isRawTyped() && isAssignedToRawType(invocation)) {
                        // keep raw-typed assignments untouched.
                        markRawCollectionUsed();
                        return;
                    } else {
                        // Records the MethodInvocation itself, for example list.get(i), in
                        // writeNodes.
                        addWriteNode(invocation);
                        // As with arrays, only the first get call that is a declaration
                        // initializer sets initializedName and initializedFragment.
                        if (initializedName == null &&
                            VariableDeclarationFragment.INITIALIZER_PROPERTY == invocation
                                .getLocationInParent()) {
                            VariableDeclarationFragment fragment = (VariableDeclarationFragment) invocation
                                .getParent();
                            this.initializedName = fragment.getName();
                            this.initializedFragment = fragment;
                        }
                    }
                } else {
                    // not a get(i) call on the tracked name
                    markEscaped();
                }
            } else {
                // other ASTNode types will be flagged
                markEscaped();
            }
        } else if (isFlagged()) {
            markMutated();
        }
    }

    private void markRawCollectionUsed() {
        this.rawCollectionUsed = true;
    }

    /**
     * Finds the target receiving the get result, either the left side of an assignment or the
     * declared name of a fragment. For List inner = lists.get(i) with a raw List the result is
     * true, while a result used elsewhere, such as a method argument, or an unresolved binding
     * gives false.
     */
    private boolean isAssignedToRawType(MethodInvocation invocation) {
        Expression expression = null;
        if (invocation
            .getLocationInParent() == Assignment.RIGHT_HAND_SIDE_PROPERTY) {
            expression = ((Assignment) invocation.getParent())
                .getLeftHandSide();
        } else if (invocation
            .getLocationInParent() == VariableDeclarationFragment.INITIALIZER_PROPERTY) {
            expression = ((VariableDeclarationFragment) invocation.getParent())
                .getName();
        }

        if (expression != null) {
            ITypeBinding binding = expression.resolveTypeBinding();
            return binding != null && binding.isRawType();
        }

        return false;
    }

    private boolean isRawTyped() {
        return rawTyped;
    }

    /**
     * Both handle methods return immediately when this is false, before any mode flag is read.
     */
    protected abstract boolean matchesTrackedName(SimpleName name);

    /**
     * Excluded names skip indexed-mode recording; the handle methods then only mark a mutation if
     * the visitor is flagged.
     */
    protected abstract boolean isExcluded(SimpleName name);

    /**
     * Receives every matching name while directMode is true, ahead of all other checks in the
     * handle methods.
     */
    protected abstract void handleDirectUse(SimpleName name);

    /**
     * Needs at least one recorded access and none of the four blocking flags, so a visitor that
     * saw no access reports false.
     */
    public boolean isConvertible() {
        return !parentUsed && !rawCollectionUsed && !escaped && !mutated &&
            !getWriteNodes().isEmpty();
    }
}
