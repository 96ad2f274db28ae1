/*
 * Rewrites an enhanced-for loop over a collection whose body starts with a lone conditional break.
 * The iterated expression gets stream(), the if condition goes through
 * ConditionRewriter.rewriteCondition into a takeWhile lambda, and the remaining statements become
 * a forEach lambda; both lambdas use the loop variable's name. visit applies a chain of guards and
 * leaves the loop untouched as soon as one fails. After the replacement is recorded,
 * removeMovedNodes keeps the loop's comments that belong to none of the moved parts, and onRewrite
 * is signalled.
 */
package eu.zaldevex.core;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.EnhancedForStatement;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ExpressionStatement;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.IfStatement;
import org.eclipse.jdt.core.dom.LambdaExpression;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.Statement;
import org.eclipse.jdt.core.dom.Type;

public class ForEachTakeWhileRule extends AbstractASTRewriteRule {
    
    @Override
    public boolean visit(EnhancedForStatement forStatement) {
        if(isUnsupportedLoopExpression(forStatement.getExpression())) {
            return true;
        }
        SingleVariableDeclaration parameter = forStatement.getParameter();
        Type paramType = parameter.getType();
        if(isUnsupportedParameterType(paramType)) {
            return true;
        }
        
        Expression iterated = forStatement.getExpression();
        ITypeBinding paramTypeBinding = paramType.resolveBinding();
        ITypeBinding expressionTypeBinding = iterated.resolveTypeBinding();
        if(paramTypeBinding == null || expressionTypeBinding == null) {
            return true;
        }
        
        // The iterated type must pass one of the two AnnotationMatcher checks against
        // java.util.Collection, because the rewrite calls stream() on it.
        if(!eu.zaldevex.rules.api.AnnotationMatcher.matchesAnyType(expressionTypeBinding, Collections.singletonList(Collection.class.getName())) && !eu.zaldevex.rules.api.AnnotationMatcher.isContentOfTypes(expressionTypeBinding, Collections.singletonList(Collection.class.getName()))) {
            return true;
        }
        
        if(!isSupportedTypeBinding(paramTypeBinding) || !isSupportedTypeBinding(expressionTypeBinding)) {
            return true;
        }
        
        Statement stmt = forStatement.getBody();
        // A body that is a single statement cannot hold both the break-if and further statements,
        // so only braced bodies are considered.
        if(stmt.getNodeType() != ASTNode.BLOCK) {
            return true;
        }
        
        Block block = (Block) stmt;
        if(containsUnsupportedNodes(block)) {
            return true;
        }
        
        List<Statement> statements = eu.zaldevex.rules.api.NodeUtils.convertToTypedList(block.statements(), Statement.class);
        if(statements.size() <= 1) {
            // for each takeWhile should have at least two statements:
            // 1: an if statement with a break in it
            // 2..n: only statements of the loop body, if any (wrap with block in this case) 
            return true;
        }
        
        Statement firstStatement = statements.get(0);
        if(!isBreakIfStatement(firstStatement)) {
            return true;
        }
        
        // The remaining statements become a lambda body, where break, continue or return would no
        // longer act on the loop. Any jump found by JumpStatementDetector therefore cancels the
        // rewrite.
        if(containsJumpStatement(statements.subList(1, statements.size()))) {
            return true;
        }
        
        // Unlike the other exits, returning false here also skips the loop's children. Usage is
        // checked only when the iterated expression is a simple name; for example, for (T x :
        // items) whose body calls items.add(...) is left as is.
        if(isExpressionUsedInBlock(block, iterated) || iterated.getNodeType() == ASTNode.QUALIFIED_NAME) {
            // don't apply if the collection is used in the loop or is a qualified name
            return false;
        }
        
        IfStatement ifStatement = (IfStatement) firstStatement;
        ExpressionStatement takeWhile = createTakeWhileStatement(parameter.getName(), iterated, ifStatement, block);
        
        // ASTRewrite only records the replacement, so the original loop nodes are still in place
        // for removeMovedNodes to collect comments from.
        astRewrite.replace(forStatement, takeWhile, null);
        removeMovedNodes(forStatement, iterated, ifStatement);

        onRewrite();
        
        return true;
    }
    
    /**
     * Passes the nodes of the loop that are not moved into the stream
     * statement (iterated, loop body, branch condition) to the rewrite helper.
     * 
     * @param forStatement
     * @param iterated
     * @param ifStatement
     */
    private void removeMovedNodes(EnhancedForStatement forStatement, Expression iterated, IfStatement ifStatement) {
        eu.zaldevex.rules.api.CommentRewriter commentRewriter = getCommentRewriter();
        // Starts from all comments related to the loop and subtracts those of the iterated
        // expression, of the condition and of each statement after the if. What is left is saved
        // before the new statement.
        List<org.eclipse.jdt.core.dom.Comment> rootNodes = commentRewriter.findRelatedComments(forStatement);
        List<org.eclipse.jdt.core.dom.Comment> iteratedNodes = commentRewriter.findRelatedComments(iterated);
        List<org.eclipse.jdt.core.dom.Comment> expressionNodes = commentRewriter.findRelatedComments(ifStatement.getExpression());
        List<Statement> restOfLoopbody = ((Block) forStatement.getBody()).statements();
        List<org.eclipse.jdt.core.dom.Comment> loopBodyNodes = eu.zaldevex.rules.api.NodeUtils.convertToTypedList(restOfLoopbody, Statement.class)
                    .stream()
                    .skip(1)
                    .map(commentRewriter::findRelatedComments)
                    .flatMap(nodes -> nodes.stream())
                    .collect(Collectors.toList());
        
        rootNodes.removeAll(iteratedNodes);
        rootNodes.removeAll(expressionNodes);
        rootNodes.removeAll(loopBodyNodes);
        commentRewriter.saveBeforeStatement(forStatement, rootNodes);
    }
    
    private boolean isExpressionUsedInBlock(Block block, Expression expression) {
        // Only a simple name is searched for; any other expression, such as a method call, is
        // reported as not used.
        if(expression.getNodeType() != ASTNode.SIMPLE_NAME) {
            return false;
        }
        
        SimpleName name = (SimpleName) expression;
        eu.zaldevex.rules.api.NameUsageFinder nameUsageCollector = new eu.zaldevex.rules.api.NameUsageFinder(name);
        block.accept(nameUsageCollector);
        return !nameUsageCollector.getUsages().isEmpty();
    }
    
    
    
    /**
     * Checks whether any of the given statements contains a jump statement.
     * 
     * @param statements
     * @return
     */
    private boolean containsJumpStatement(List<Statement> statements) {
        for(Statement statement: statements) {
            // A fresh detector for each statement keeps one statement's result from carrying over,
            // and the loop stops at the first statement that contains a jump.
            JumpStatementDetector visitor = new JumpStatementDetector();
            statement.accept(visitor);
            if(visitor.anyJumpFound()) {
                return true;
            }
        }
        
        return false;
    }
    
    private ExpressionStatement createTakeWhileStatement(SimpleName parameterName, Expression iterated, IfStatement ifStatement, Block forBody) {
        AST ast = astRewrite.getAST();
        
        MethodInvocation stream = ast.newMethodInvocation();
        stream.setName(ast.newSimpleName("stream")); //$NON-NLS-1$
        // The iterated expression is copied into the stream() receiver; the original goes away
        // with the replaced loop.
        stream.setExpression((Expression) astRewrite.createCopyTarget(iterated));
        
        MethodInvocation takeWhile = ast.newMethodInvocation();
        takeWhile.setName(ast.newSimpleName("takeWhile")); //$NON-NLS-1$
        takeWhile.setExpression(stream);
        LambdaExpression condition = eu.zaldevex.rules.api.AstNodeFactory.createLambdaExpression(ast, eu.zaldevex.rules.api.ConditionRewriter.rewriteCondition(ifStatement.getExpression(), astRewrite), parameterName.getIdentifier());
        takeWhile.arguments()
            .add(condition);
        
        MethodInvocation forEach = ast.newMethodInvocation();
        forEach.setExpression(takeWhile);
        forEach.setName(ast.newSimpleName("forEach")); //$NON-NLS-1$
        // Only the identifier is passed, so neither lambda carries the declared type of the loop
        // variable.
        LambdaExpression loopBody = eu.zaldevex.rules.api.AstNodeFactory.createLambdaExpression(ast, createForEachBody(forBody), parameterName.getIdentifier());
        forEach.arguments()
            .add(loopBody);
        return ast.newExpressionStatement(forEach);
    }
    
    private Statement createForEachBody(Block entireForBody) {
        AST ast = entireForBody.getAST();
        
        List<Statement> restOfLoopbody = eu.zaldevex.rules.api.NodeUtils.convertToTypedList(entireForBody.statements(), Statement.class);
        // Drops the break-if. The caller guarantees at least two statements, so at least one
        // remains and get(0) below cannot fail. For example, { if (done) break; a(); b(); } yields
        // a new block holding a() and b() as move targets, while { if (done) break; a(); } yields
        // a() alone.
        restOfLoopbody.remove(0);
        if (restOfLoopbody.size() > 1) {
            Block loopBody = ast.newBlock();
            for (Statement statement : restOfLoopbody) {
                loopBody.statements()
                    .add((Statement) astRewrite.createMoveTarget(statement));
            }
            return loopBody;
        } else {
            return (Statement) astRewrite.createMoveTarget(restOfLoopbody.get(0));
        }
    }
 
    
    private boolean isBreakIfStatement(Statement statement) {
        if(statement.getNodeType() != ASTNode.IF_STATEMENT) {
            return false;
        }
        IfStatement ifStatement = (IfStatement) statement;
        if(ifStatement.getElseStatement() != null) {
            // e.g. if(...) break; else {...};
            return false;
        }
        
        Statement thenStatement = ifStatement.getThenStatement();
        // Accepts either a bare break or a block holding exactly one break; for example, if (x) {
        // log(); break; } has two statements and is rejected.
        if(thenStatement.getNodeType() == ASTNode.BLOCK) {
            List<Statement> thenStatements = eu.zaldevex.rules.api.NodeUtils.convertToTypedList(((Block) thenStatement).statements(), Statement.class);
            if(thenStatements.size() != 1) {
                return false;
            }
            
            if(thenStatements.get(0).getNodeType() == ASTNode.BREAK_STATEMENT) {
                return true;
            } else {
                return false;
            }
        } else if(thenStatement.getNodeType() == ASTNode.BREAK_STATEMENT) {
            return true;
        }
        
        return false;
    }
    

}
