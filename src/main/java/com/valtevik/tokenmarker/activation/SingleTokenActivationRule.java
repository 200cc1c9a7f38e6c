package com.valtevik.tokenmarker.activation;

/**
 * Activation rule based on a single token.
 */
public class SingleTokenActivationRule extends AbstractActivationRule {

  /**
   * The text or the prefix of the text to be matched.
   */
  private final String activationTokenText;
  /**
   * The token id the rule matches.
   */
  private final int activationTokenId;
  
  /**
   * The state where the rule is ACTIVE.
   */
  private static final byte S_ACTIVE = S_INITIAL + 1;
  
  /**
   * Constructor.
   * @param activationTokenId The token id the rule matches.
   * @param activationTokenTextPrefix The text or prefix of the text representing the activation token.
   */
  public SingleTokenActivationRule(int activationTokenId, String activationTokenTextPrefix) {
    this.activationTokenText = activationTokenTextPrefix;
    this.activationTokenId = activationTokenId;
  }

  /**
   * The rule turns on with one token that has the matching id and text prefix, and stays on while
   * tokens keep that id; the text is not checked again.
   */
  @Override
  public void update(byte tokenId, String originalTokenText, String trimmedTokenText) {
    if(state == S_INITIAL) {
      // Not active on the previous token.
      if(activationTokenId == tokenId
          && trimmedTokenText.startsWith(activationTokenText)) {
        state = S_ACTIVE;
      }
    } else {
      // Reset
      if(activationTokenId != tokenId) {
        state = S_INITIAL;
      }
    }
  }

  @Override
  public int getActivationState() {
    return state == S_ACTIVE ? ACTIVE : NOT_ACTIVE;
  }
  
}
