/*
 * Walks a block in source order to find the local declaration of a given variable ahead of a given
 * enhanced-for loop, and gives it up if the variable is referenced between that declaration and
 * the loop. Once the loop is reached, later references no longer matter. Abandoning clears the
 * result and makes preVisit2 refuse every further node, so getDeclaration then returns null.
 */
package eu.zaldevex.core;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.EnhancedForStatement;
import org.eclipse.jdt.core.dom.IBinding;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;

class DeclarationFinder extends ASTVisitor {
  
  private EnhancedForStatement loopStatement;
  private SimpleName variableName;
  private VariableDeclarationFragment declaration;
  private Block searchBlock;
  private boolean searchingDeclaration = true;
  private boolean declarationFound = false;
  private boolean beforeLoop = true;
  private boolean abandoned = false;
  
  public DeclarationFinder(Block searchBlock, EnhancedForStatement loopStatement, SimpleName variableName) {
    this.loopStatement = loopStatement;
    this.variableName = variableName;
    this.searchBlock = searchBlock;
  }
  
  public VariableDeclarationFragment getDeclaration() {
    return this.declaration;
  }
  
  @Override
  public boolean preVisit2(ASTNode node) {
    return abandoned ? false : true;
  }
  
  @Override
  public boolean visit(Block block) {
    // Until the declaration is found, nested blocks are skipped, so declarations inside them
    // cannot match. Afterwards every block is entered, so a use hidden in a nested block before
    // the loop still abandons the search.
    return (searchBlock == block || declarationFound) ? true : false; 
  }
  
  @Override
  public boolean visit(EnhancedForStatement forStatement) {
    
    if(forStatement == this.loopStatement) {
      beforeLoop = false;
    }
    return true;
  }
  
  @Override
  public boolean visit(SimpleName node) {
    IBinding binding = node.resolveBinding();
    if(binding == null || IBinding.VARIABLE!=binding.getKind()){
      return true;
    }
    
    if(searchingDeclaration && node.getIdentifier().equals(variableName.getIdentifier())) {
      ASTNode parent = node.getParent();
      if(ASTNode.VARIABLE_DECLARATION_FRAGMENT == parent.getNodeType()) {
        this.declaration = (VariableDeclarationFragment) parent;
        searchingDeclaration = false;
        declarationFound = true;
      }
    } else if(declarationFound && beforeLoop && node.getIdentifier().equals(variableName.getIdentifier())){
      abandon();
    }
    
    return true;
  }
  
  private void abandon() {
    this.declaration = null;
    abandoned = true;
  }
}
