package com.valtevik.tokenmarker.xhtml;

import com.valtevik.tokenmarker.activation.AbstractXMLActivationRule;
import com.valtevik.tokenmarker.activation.ActivationRange;

import java.util.Arrays;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Supplier;

/**
 * Activation rule for JavaScript in XHTML attributes.
 *
 */
public class JSAttrActivationRule extends AbstractXMLActivationRule {

  /** The token text was recognized as an opening tag by the lexer. This is the default state. */
  protected static final byte S_XE_RECOGNIZED_OPEN_TAG = 1;
  
  /** The token text was recognized as an attribute name by the lexer. */
  protected static final byte S_XE_RECOGNIZED_ATTRIBUTE_NAME = 2;
  
  /** The token text was recognized as the equals operator by the lexer. */
  protected static final byte S_XE_RECOGNIZED_EQUALS_OPERATOR = 3;

  /** The char sequence was recognized as the beginning of the quoted value of an attribute. */
  protected static final byte S_XE_ACTIVE_SQ = 4;
  
  /** The char sequence was recognized as the beginning of the double quoted value of an attribute. */
  protected static final byte S_XE_ACTIVE_DQ = 5;
  
  /** Logger. */
  private static final Logger logger = LogManager.getLogger(JSAttrActivationRule.class.getName());
  
  /** The text of the last updated token. */
  private String lastUpdatedOriginalTokenText;
  
  /** The identifier of the token that was updated last. */
  private byte lastUpdatedTokenId;
  
  /** The name of the last open tag. */
  private String lastOpenedTagName;
  
  /**
   * {@inheritDoc}.
   */
  @Override
  public boolean isStartTag(byte tokenID) {
    // Token id 17 counts as a start tag here too.
    return super.isStartTag(tokenID) || tokenID==17;
  }
  
  /**
   * Updates the state given the identifier of the previous token seen.
   * 
   * @param	tokenId	The identifier of the token that was last seen.
   * @param	originalTokenText	The text of the previous token seen by the lexer.
   * @param	trimmedTokenText	The trimmed text of the previous token seen by the lexer.
   */
  @Override
  public void update(byte tokenId, String originalTokenText, String trimmedTokenText) {

    this.lastUpdatedTokenId = tokenId;
    this.lastUpdatedOriginalTokenText = originalTokenText;

    boolean isEmpty = trimmedTokenText.isEmpty();
    
    boolean retry = false;
    do {
    	
      logger.debug("Updating {} - '{}'\t in state {}{}", tokenId, trimmedTokenText, state, retry ? " (pushed back)" : "");
      retry = false;
      switch (state) {
    	  case S_INITIAL: // Neutral state.
    		// The tag name is reset on every neutral step so an old name never applies to a new
    		// tag.
    		lastOpenedTagName = null;
    	    // Excludes closing tags and tag tokens that already end with ">", since neither can
    	    // have attributes after them.
    	    if (this.isStartTag(tokenId) && (!trimmedTokenText.startsWith("</") && !trimmedTokenText.endsWith(">"))) { // Could be an attribute.      
    	      state = S_XE_RECOGNIZED_OPEN_TAG;
    	      // Drops the leading "<" from the token text, so "<div" gives "div".
    	      lastOpenedTagName = trimmedTokenText.substring(1);
    	    }
    	    break;
    	  case S_XE_RECOGNIZED_OPEN_TAG:
    	    // Whether an attribute holds script depends on both the tag name and the attribute
    	    // name.
    	    if (tokenId==7 && JSAttributesRecognizer.getInstance().isJSAttribute(lastOpenedTagName, trimmedTokenText)) {
    	      state = S_XE_RECOGNIZED_ATTRIBUTE_NAME;
    	    } else if (tokenId!=7 && tokenId!=9 && !this.isAttributeValueQuote(tokenId)) {
    	    	// Only token id 6 is reprocessed after the reset; other tokens just reset.
    	    	if (tokenId==6) {
    	    	  state = S_INITIAL;
    	    	  retry = true;
    	    	} else {
    	          state = S_INITIAL;
    	    	}
    	      // if the token IS an operator we keep parsing in the same state as the token
    	    }
    	    break;
    	  case S_XE_RECOGNIZED_ATTRIBUTE_NAME:
    	    if (tokenId==9 && "=".equals(trimmedTokenText)) {
    	      state = S_XE_RECOGNIZED_EQUALS_OPERATOR;
    	    } else if (tokenId==7 && trimmedTokenText.isEmpty()) {
    	    	// Whitespace between the attribute name and "="
    	      
    	    } else if (tokenId==6) {
    	      // The attribute we found actually wasn't an attribute... Maybe the new one is!
    	      state = S_INITIAL;
    	      retry = true;
    	    } else {
    	      state = S_INITIAL;
    	    }
    	    break;
    	  case S_XE_RECOGNIZED_EQUALS_OPERATOR:
    	    if (tokenId==4) {
    	      state = S_XE_ACTIVE_SQ;
    	    } else if (tokenId==3) {
    	      state = S_XE_ACTIVE_DQ;
    	    } else if (tokenId==7 && trimmedTokenText.isEmpty()) {
    	    	// Whitespace following "="
    	    } else {
    	      retry = true;
    	      state = S_INITIAL;
    	    }
    	    break;
    	  case S_XE_ACTIVE_SQ:
    	  case S_XE_ACTIVE_DQ:
    	    char ch = state==S_XE_ACTIVE_SQ ? '\'' : '"';
    	    if ((tokenId==4 && state==S_XE_ACTIVE_SQ) || 
    	    		(tokenId==3 && state==S_XE_ACTIVE_DQ)) {
    	      // A quote token of the same kind that starts with the quote character ends the
    	      // value; it is reprocessed from the open-tag state.
    	      if (!isEmpty && trimmedTokenText.charAt(0)==ch) {
    	    	retry = true;
    	        state = S_XE_RECOGNIZED_OPEN_TAG;
    	      }
    	    } else {
    	      retry = true;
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
   * {@inheritDoc}.
   */
  @Override
  public int getActivationState() {
	  
	int result = NOT_ACTIVE;
	boolean isActive = state== S_XE_ACTIVE_SQ || state==S_XE_ACTIVE_DQ;
    if (isActive) {
      result = ACTIVE;
    }
    
    return result;
  }
  
  /**
   * If JavaScript attribute, return range from beginning of <b>value</b> to
   * end of <b>value</b>.  If beginning or ending quotes, don't include 'em.
   *
   * @return the start, end offset relative to the tokens knowledge of the line (if JavaScript attribute).
   * 		 This is currently only a single activation range, but it could
   *		 be more in the case of "<C a='\nType=\"..'\nb='.'/>".
   */
  @Override
  public ActivationRange[] getRanges() {

    ActivationRange[] ranges = null;

    // If JavaScript attribute, return range from beginning of value to
    // end of value.  If beginning or ending quotes, don't include 'em.
    if (this.isAttributeValueQuote(lastUpdatedTokenId)) {
    	
    	int len = lastUpdatedOriginalTokenText.length();
    	if (state==S_XE_ACTIVE_SQ || state==S_XE_ACTIVE_DQ) {
	    	char ch = state==S_XE_ACTIVE_SQ ? '\'' : '"';
	      
	        int beginIndex = ch==lastUpdatedOriginalTokenText.charAt(0) ? 1 : 0; // e.g. 'test'
	        // A one-character token gives an empty range at begin, so a lone quote produces no
	        // text span.
	        int endIndex = beginIndex;
	        if (len > 1) {
	    		// For "'x()'" of length 5, begin is 1 and end is 4.
	    		endIndex = ch==lastUpdatedOriginalTokenText.charAt(len-1) ? len-1 : len; // e.g. @myAttr'
	        }
	      
	        // Activated in case of multiline
    		if (endIndex >= beginIndex) {
    			ranges = new ActivationRange[] {new ActivationRange(beginIndex, endIndex)};
    		}
    	}
    }

	// Very useful line when debug logging is enabled.
	final ActivationRange[] rangesLog = ranges;
	logger.debug("Created ranges {}", new Supplier[] {() -> Arrays.toString(rangesLog)});
	
    return ranges;
  }
  
}
