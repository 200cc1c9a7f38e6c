package com.valtevik.tokenmarker.activation;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Activation rule builds sequences of elements comprising a phrase. 
 * 
 * <p>
 * Example xslt select attribute values activation rule: 
 * <pre>
 *   &lt;SEQUENCE ><code>&lt;xsl;apply-templates select="|@*|node()" the-rest-is-ignored</code></SEQUENCE>
 * </pre>
 * <p>
 * Example JSON template string activation:
 * <pre>
 *  "effectiveDate": "<CODE>{{</CODE>BLAH BLAH<code>}}</code>"
 *  <code>&lt;activation</code>
 *    <code>&lt;SEQUENCE&gt;</code>
 *      <code>&lt;part</code> <code>content="{{"</code> <code>matchType="startsWith"/&gt;</code>
 *    <code>&lt;/SEQUENCE&gt;;</code>
 *    <code>&lt;INACTIVATE-SEQUENCE&gt;</code> 
 *      <code>&lt;part tokenID="11"/&gt;</code>
 *    <code>&lt;/INACTIVATE-SEQUENCE&gt;</code>
 *    <code>&lt;activation-preserving-tokens&gt;</code>
 *      <code>&lt;token tokenID=&quot;1&quot;&gt;"&lt;/token&gt;</code>
 *      <code>&lt;token tokenID=&quot;3&quot;&gt;"&lt;/token&gt;</code>
 *      <code>&lt;token tokenID=&quot;5&quot;&gt;,&lt;/token&gt;</code>
 *    <code>&lt;/activation-preserving-tokens&gt;</code>
 *    <code>&lt;rule-state-model useLexicalState="false"/&gt&lt;</code>
 *  <code>&lt;/activation&gt;;</code>
 * </pre>
 */
public class SequenceActivationRule extends AbstractXMLActivationRule {

  /** 
   * Logger for this class.
   */
  private static final Logger logger = LogManager.getLogger(SequenceActivationRule.class.getName());
  /**
   * The activation sequence of SequencePart-s.
   */
  private final SequencePart[] activationSequence;
  
  /**
   * The tokens that keep the rule active once the whole sequence was matched.
   */
  private final byte [] activationPreservatingTokens;

  /**
   * Immediately inactivates when sequence part is matched.
   */
  private final SequencePart inactivationSequence;
  
  /**
   * One part of the activation sequence matcher. Matches a token type.
   */
  public static class SequencePart {
      private byte tokenId;
      private String tokenText;
      private Match matchType;
      private final byte alternativeTokenId;
      
      public enum Match {
        /**
         * Check the text starts with the value text. Eg "{{" ("{{ABCD").
         */
        MATCH_STARTS_WITH, 
        /**
         * Treats a case insensitive match to the value.
         */
        MATCH_EQUALS,
        /**
         * Check the text contains the value text, ignoring case.
         */
        MATCH_CONTAINS,
         
        /**
         * Treats a match for any token. Use this when we want to treat an element of 
         * indefinite form (eg such as basically any token inside curly braces):
         * <pre>{any token is matched}</pre>
         * <p>
         * The text is null when this matcher is used.  
         */
        MATCH_ANY,
        
        /**
         * Any token that has the given ID or ALTERNATIVE ID.
         * Alternative ids are used because in a lot of cases (JSON at least),
         * tokens may be multiple: eg: string tokens vs keyword tokens.
         */
        MATCH_ANY_WITH_ID, 
      }
      
      private SequencePart(byte tokenId, String tokenText, Match matchType, byte alternativeTokenID) {
        this.tokenId = tokenId;
        this.tokenText = tokenText;
        // A text-matching part with null text is only logged; matches would then fail with a
        // NullPointerException.
        if (matchType != Match.MATCH_ANY && matchType != Match.MATCH_ANY_WITH_ID && tokenText == null) {
          logger.error("Cannot hava a rule matching a string with null text.");
        }
        
        this.matchType = matchType;
        this.alternativeTokenId = alternativeTokenID;
      }
      
      public SequencePart(byte tokenId, String tokenText, Match matchType) {
        this(tokenId, tokenText, matchType, (byte) -1);
      }
      
      public SequencePart(byte tokenId, String tokenText) {
        this(tokenId, tokenText, Match.MATCH_EQUALS);
      }
      
      /**
       * The tokenId is ignored by MATCH_ANY.
       */
      public SequencePart() {
        this((byte) 0, null, Match.MATCH_ANY);
      }
      
      public SequencePart(byte tokenId) {
        this(tokenId, null, Match.MATCH_ANY_WITH_ID);
      }

      public SequencePart(byte tokenId1, byte tokenId2) {
        this(tokenId1, null, Match.MATCH_ANY_WITH_ID, tokenId2);
      }

      @Override
      public String toString() {
        return "SequencePart{ " + tokenId + " - " + tokenText
            + " - " + matchType + " }"; 
      }
      
      /**
       * Query if the token matches part of the specification.
       * @param tokenId   The token id.
       * @param tokenText The token text.
       * 
       * @return <code>true</code> if it is a match
       */
      public boolean matches(byte tokenId, String tokenText) {
        boolean match = false;
        if(matchType == Match.MATCH_STARTS_WITH) {
          match = this.tokenId == tokenId && tokenText.startsWith(this.tokenText);
        } else if(matchType == Match.MATCH_EQUALS) {
          // Equality ignores case, but the token id must match too.
          match = this.tokenId == tokenId && this.tokenText.equalsIgnoreCase(tokenText);
        } else if(matchType == Match.MATCH_ANY) {
          match = true;
        } else if(matchType == Match.MATCH_ANY_WITH_ID) {
          // With a single id, the alternative is -1, so only tokens with id -1 would also match
          // it.
          match = this.tokenId == tokenId || this.alternativeTokenId == tokenId;
        } else {
          if(logger.isDebugEnabled()) {
            logger.debug("MC {}", this);
          }
          // Reached for MATCH_CONTAINS: a substring test ignoring case.
          match = this.tokenId == tokenId && tokenText.toLowerCase().contains(this.tokenText.toLowerCase());
        }
        
        if(match) {
          if(logger.isDebugEnabled()) {
            logger.debug(" -  match on {}", this);
          }
        }
        return match;
      }
  }
  
  /**
   * Constructor without an inactivation sequence.
   * 
   * @param activationSequence            The tokens to recognize for activation.
   * @param activationPreservingTokens    Tokens that keep the rule active after the sequence was matched.
   */
  public SequenceActivationRule(
      SequencePart [] activationSequence,
      byte[] activationPreservingTokens) {
    this.activationSequence = activationSequence;
    this.activationPreservatingTokens = activationPreservingTokens;
    // No immediate inactivation.
    inactivationSequence = null;
  }

  /**
   * Constructor.
   * 
   * @param activationSequence            The tokens to recognize for activation.
   * @param activationPreservingTokens    Tokens that keep the rule active after the sequence was matched.
   * @param inactivationSequence          Inactivate the token activation when sequence part matches.
   * 
   */
  public SequenceActivationRule(
      SequencePart [] activationSequence, 
      byte[] activationPreservingTokens,
      SequencePart inactivationSequence) {
    this.activationSequence = activationSequence;
    this.activationPreservatingTokens = activationPreservingTokens;
    this.inactivationSequence = inactivationSequence;
  }
  
  @Override
  public void update(byte tokenId, String originalTokenText, String trimmedTokenText) {
    logger.debug(() -> "Update '" + trimmedTokenText + "' is active " + getActivationState());    
    // The inactivation part is checked first, so it resets the rule at any point, even in the
    // middle of a sequence.
    if(isInactivateSequencePart(tokenId, trimmedTokenText)) {
      reset();
    } else {
      // Here state counts the parts matched so far; state equal to the length means fully active.
      if(state == activationSequence.length) {
        // Only the preserving tokens keep the rule active at the end of the sequence.
        boolean keepActive = false;
        for (int i = 0; i < activationPreservatingTokens.length && !keepActive; i++) {
          keepActive = tokenId == activationPreservatingTokens[i];
        }
        
        // After a reset the token is re-checked below against the first part, so it can start a
        // new match at once.
        if(!keepActive) {
          // Not active meanwhile.
          reset();
        }        
      }
      // The last token of the sequence makes the rule active on that same token.
      if(state < activationSequence.length ) {
        // We are still trying to match the sequence of elements.
        SequencePart sp = activationSequence[state];
        // A part that fails resets the rule, and the failing token is not re-tried against the
        // first part.
        if(sp.matchType != SequencePart.Match.MATCH_ANY) {
          if(sp.matches(tokenId, trimmedTokenText)) {
            state++;
          } else {
            reset();
          }
        } else {
          // We have MATCH_ANY; disregard it and see what comes in next.
          sp = activationSequence[state + 1];
          if(sp.matches(tokenId, trimmedTokenText)) {
            logger.debug(() -> "Moving to part after ANY.");
            state += 2;
          }
        }
      }
    }
  }
  
  private boolean isInactivateSequencePart(byte tokenId, String tokenText) {
    return inactivationSequence != null && inactivationSequence.matches(tokenId, tokenText);
  }

  private void reset() {
    if(logger.isDebugEnabled()) {
      logger.debug("Resetting.");
    }
    state = S_INITIAL;
  }

  @Override
  public int getActivationState() {
    // Intermediate partial-match states always report NOT_ACTIVE.
    boolean isActive = state == activationSequence.length;
  
    if(logger.isDebugEnabled()) {
      logger.debug("Rule active: {}", isActive);
    }
    return isActive ? ACTIVE : NOT_ACTIVE;
  }
  
}
