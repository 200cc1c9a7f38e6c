package com.valtevik.tokenmarker.activation;

/**
 * Base class for activation rules.
 */
public abstract class AbstractActivationRule implements ActivationRule {

  /**
   * Activation rule initial state.
   */
  public static final byte S_INITIAL = 0;

  /**
   * Current activation rule state.
   */
  protected byte state = S_INITIAL;

  @Override
  public final void setRuleState(byte state, int line) {
    // The line is set after the state so subclasses overriding setLine see the restored state.
    this.state = state;
    setLine(line);
  }
  
  /**
   * Set the line on which we tokenized last time for this rule.
   * @param line The line.
   */
  protected void setLine(int line) {
  }

  /**
   * Get the current state of the rule.
   * 
   * @return The state of the rule.
   */
  @Override
  public final byte getRuleState() {
    return state;
  }
  
  /**
   * Update the activation rule state. Test method.
   * 
   * @param tokenId The new token id.
   * @param tokenText The token text.
   */
  public void updateForTests(byte tokenId, String tokenText) { 
    update(tokenId, tokenText, tokenText.trim());
  }

  @Override
  public ActivationRange[] getRanges() {
    // Null means the whole token is re-lexed as one part.
    return null;
  }
  
  @Override
  public boolean useSavedLexicalState() {
    // By default the rule's saved lexer state is used; override to always start lexing from
    // YYINITIAL.
    return true;
  }

}
