package com.valtevik.tokenmarker.activation;

/**
 * Rules for activating tokenization mode. 
 */
public interface ActivationRule  {

  /**
   * This token is not active.   
   */ 
  public static final int NOT_ACTIVE = -2;
  /**
   * This token is active and need a mode to complete.
   */ 
  public static final int ACTIVE = -1;
  
  /**
   * The initial lexer state.
   */
  int YYINITIAL = 0;
  
  /**
   * Set the state from which to continue checking the rule for a given line.
   * @param state The rule state.
   * @param line The line number.
   */
  void setRuleState(byte state, int line);
  
  /**
   * Gets the current state of the rule.
   * @return The state of the rule.
   */
  byte getRuleState();

  /**
   * The update activation rule state based on the just lexed token.
   * 
   * @param tokenId The new token id.
   * @param originalTokenText The original token text 
   * @param trimmedTokenText The token text, trimmed (spaces at start/end removed) 
   */
  void update(byte tokenId, String originalTokenText, String trimmedTokenText);

  /**
   * Query if activation sequence was found.
   *    
   * @return One of the values: ACTIVE, NOT_ACTIVE or a lexer state to start from.
   */  
  int getActivationState();

  /**
   * Query ranges that need to be further tokenized. (eg handlebars parts inside XML)
   *    
   * @return Ranges to be additionally tokenized.
   */  
  ActivationRange[] getRanges();
  
  /**
   * Gets if the lexical state saved for second level tokenization is used. 
   * @return <code>true</code> to use it or <code>false</code> to just use the {@link #YYINITIAL} Lexer state. 
   */
  boolean useSavedLexicalState();
}
