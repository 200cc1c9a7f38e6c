package com.valtevik.tokenmarker.xhtml;

import com.valtevik.tokenmarker.activation.AbstractXMLActivationRule;
import com.valtevik.tokenmarker.activation.ActivationRange;

import java.util.Arrays;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Supplier;

/**
 * Activation rule for CSS in <code>style</code> XHTML attributes.
 *
 */
public class CSSInAttributeActivationRule extends AbstractXMLActivationRule {

  /** The token text was recognized as an opening tag by the lexer. This is the default state. */
  protected static final byte S_XE_RECOGNIZED_OPEN_TAG = 1;
  
  /** The token text was recognized as an attribute name by the lexer. */
  protected static final byte S_XE_RECOGNIZED_ATTRIBUTE_NAME = 2;
  
  /** The token text was recognized as the equals operator by the lexer. */
  protected static final byte S_XE_RECOGNIZED_EQUALS_OPERATOR = 3;

  /** The char sequence was recognized as the beginning of the quoted value of an attribute. */
  protected static final byte S_XE_ACTIVE_SQ = 10;
  
  /** The char sequence was recognized as the beginning of the double quoted value of an attribute. */
  protected static final byte S_XE_ACTIVE_DQ = 11;
  
  /** Logger. */
  private static final Logger logger = LogManager.getLogger(CSSInAttributeActivationRule.class.getName());
  
  /** The text of the last updated token. */
  private String lastUpdatedOriginalTokenText;
  
  /** The identifier of the token that was updated last. */
  private byte lastUpdatedTokenId;

  /**
   * Updates the state given the identifier of the previous token seen.
   * 
   * @param	tokenId	The identifier of the token that was last seen.
   * @param	originalTokenText	The text of the previous token seen by the lexer.
   * @param	trimmedTokenText	The trimmed text of the previous token seen by the lexer.
   */
  @Override
  public void update(byte tokenId, String originalTokenText, String trimmedTokenText) {

    // Stored before the state machine runs so getRanges can use the newest token whatever state
    // results.
    this.lastUpdatedTokenId = tokenId;
    this.lastUpdatedOriginalTokenText = originalTokenText;

    boolean isEmpty = trimmedTokenText.isEmpty();
    
    boolean retry = false;
    // When retry is set, the same token is processed again from the new state, so a token that
    // ended one candidate can start the next.
    do {
    	
      logger.debug("Updating {} - '{}'\t in state {}{}", tokenId, trimmedTokenText, state, retry ? " (pushed back)" : "");
      retry = false;
      switch (state) {
    	  case S_INITIAL: // Neutral state.
    	    // Closing tags cannot carry attributes, so only opening tags move on.
    	    if (this.isStartTag(tokenId) && !trimmedTokenText.startsWith("</")) { // Could be an attribute.      
    	      state = S_XE_RECOGNIZED_OPEN_TAG;
    	    }
    	    break;
    	  case S_XE_RECOGNIZED_OPEN_TAG:
    	    // Only an attribute named exactly "style" leads to an active state.
    	    if (tokenId==7 && "style".equals(trimmedTokenText)) {
    	      state = S_XE_RECOGNIZED_ATTRIBUTE_NAME;
    	    } else if (isAttributeRelatedToken(tokenId)) {
    	    	// possible attribute stuff
    	    } else if (this.isStartTag(tokenId)) {
    	      // Last open tag wasn't an attribute... Maybe the new one is
    	      state = S_INITIAL;
    	      // Resets and reprocesses this start tag so it can begin a new candidate.
    	      retry = true;
    	    } else {
    	      state = S_INITIAL;
    	    }
    	    break;
    	  case S_XE_RECOGNIZED_ATTRIBUTE_NAME:
    	    if (tokenId==9 && "=".equals(trimmedTokenText)) {
    	      state = S_XE_RECOGNIZED_EQUALS_OPERATOR;
    	    } else if (tokenId==7 && trimmedTokenText.isEmpty()) {
    	    	// Could be a style... :-(
    	      
    	    } else if (this.isStartTag(tokenId)) {
    	      // The style we found actually wasn't an attribute... Maybe the new one is!
    	      state = S_INITIAL;
    	      retry = true;
    	    } else {
    	      state = S_INITIAL;
    	    }
    	    break;
    	  case S_XE_RECOGNIZED_EQUALS_OPERATOR:
    	    // Token id 4 opens the single-quoted value and id 3 the double-quoted one, matching
    	    // the two active states.
    	    if (tokenId==4) {
    	      state = S_XE_ACTIVE_SQ;
    	    } else if (tokenId==3) {
    	      state = S_XE_ACTIVE_DQ;
    	    } else if (tokenId==7 && trimmedTokenText.isEmpty()) {
    	    	// Whitespace following "="
    	    } else {
    	      // Anything else after "=" drops the candidate and reprocesses this token from the
    	      // neutral state.
    	      retry = true;
    	      state = S_INITIAL;
    	    }
    	    break;
    	  case S_XE_ACTIVE_SQ:
    	  case S_XE_ACTIVE_DQ:
    	    char ch = state==S_XE_ACTIVE_SQ ? '\'' : '"';
    	    // A quote token of the matching kind keeps the state active across value tokens and
    	    // lines.
    	    if ((tokenId==4 && state==S_XE_ACTIVE_SQ) || 
    	    		(tokenId==3 && state==S_XE_ACTIVE_DQ)) {
    	      if (!isEmpty && trimmedTokenText.charAt(0)!=ch) {
    	    	  
    	      }
    	    } else {
    	      retry = true;
    	      // Any other token ends the value; it is reprocessed from the open-tag state so
    	      // further attributes of the same tag are seen.
    	      state = S_XE_RECOGNIZED_OPEN_TAG;
    	    }
    	    break;
    	  default:
    	    logger.error("Illegal state.");
      }
      logger.debug("\t\t\t\t\t==> {}", state);
      
    } while (retry);
  }

  /**
   * If style attribute, return range from beginning of <b>value</b> to
   * end of <b>value</b>.  If beginning or ending quotes, don't include 'em.
   *
   * @return the start, end offset relative to the tokens knowledge of the line (if style attribute).
   * 		 This is currently only a single activation range, but it could
   *		 be more in the case of "<C a='\nType=\"..'\nb='.'/>".
   */
  @Override
  public ActivationRange[] getRanges() {
    ActivationRange[] ranges = null;

    // If style attribute, return range from beginning of value to
    // end of value.  If beginning or ending quotes, don't include 'em.
    if (this.isAttributeValueQuote(lastUpdatedTokenId)) {
    	
    	int len = lastUpdatedOriginalTokenText.length();
    	if (state==S_XE_ACTIVE_SQ || state==S_XE_ACTIVE_DQ) {
	    	char ch = state==S_XE_ACTIVE_SQ ? '\'' : '"';
	      
	        // Leaves out the opening quote if the token starts with it. For "'a:b'" of length 5,
	        // begin is 1 and end is 4.
	        int beginIndex = ch==lastUpdatedOriginalTokenText.charAt(0) ? 1 : 0;
	        // A one-character token that is just the quote gives begin 1 and end 0, so no range is
	        // made.
	        int endIndex = ch==lastUpdatedOriginalTokenText.charAt(len-1) ? len-1 : len;
	      
	        // Activated in case of multiline
    		if (endIndex >= beginIndex) {
    			ranges = new ActivationRange[1];
    			ranges[0] = new ActivationRange(beginIndex, endIndex);
    		}
    	}
    }
    
	// Cannot trigger, since the only array built above has length one.
	if (ranges != null) {
        if (ranges.length == 0) {
        	ranges = null;
        }
    }

	// Very useful line when debug logging is enabled.
	final ActivationRange[] rangesLog = ranges;
	// The Supplier wraps the Arrays.toString call in a lambda rather than calling it directly.
	logger.debug("Created ranges {}", new Supplier[] {() -> Arrays.toString(rangesLog)});
	
    return ranges;
  }

  /**
   * {@inheritDoc}.
   */
  @Override
  public int getActivationState() {
	  
	// NOT_ACTIVE when inactive and 6 while inside a style value.
	int result = NOT_ACTIVE;
	boolean isActive = state==S_XE_ACTIVE_SQ || state==S_XE_ACTIVE_DQ;
    if (isActive) {
      result = 6;
    }
    
    return result;
  }
  
  
  @Override
  public boolean isStartTag(byte tokenID) {
    // Token id 17 is also treated as a start tag, in addition to the base class rule.
    return super.isStartTag(tokenID) || tokenID==17;
  }
}
