package com.valtevik.tokenmarker.activation;

import com.valtevik.tokenmarker.xml.XMLTokens;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Activation rule for attribute values that hold XPath expressions, either in the attributes
 * configured for certain elements or in use-when attributes.
 */
public class XPathActivationRule extends AbstractXMLActivationRule {

  
  protected static final byte S_XE_RECOGNIZED_OPEN_TAG = 1;
  protected static final byte S_XE_RECOGNIZED_ATTRIBUTE_NAME = 2;
  protected static final byte S_XE_RECOGNIZED_EQUALS_OPERATOR = 3;
  
  public static final byte S_NXE_RECOGNIZED_OPEN_TAG = 4;
  public static final byte S_NXE_RECOGNIZED_ATTRIBUTE_NAME_USE_WHEN = 5;
  public static final byte S_NXE_RECOGNIZED_EQUALS_OPERATOR_USE_WHEN = 6;
  
  private static final byte S_XE_ACTIVE_OPEN_PARANTHESIS_SQ = 7;
  private static final byte S_XE_ACTIVE_OPEN_PARANTHESIS_DQ = 8;
  
  
  protected static final byte S_XE_ACTIVE_SQ = 10;
  protected static final byte S_XE_ACTIVE_DQ = 11;
  protected static final byte S_NXE_ACTIVE_SQ = 12;
  protected static final byte S_NXE_ACTIVE_DQ = 13;
  
  private static final byte S_NXE_ACTIVE_OPEN_PARANTHESIS_SQ = 14;
  private static final byte S_NXE_ACTIVE_OPEN_PARANTHESIS_DQ = 15;
  
  public static final byte S_NXE_USE_WHEN_ACTIVE_SQ = 16;
  public static final byte S_NXE_USE_WHEN_ACTIVE_DQ = 17;
  
  
  private static final Logger logger = LogManager.getLogger(XPathActivationRule.class.getName());
  
  /**
   * Character which opens a parenthesis.
   */
  private static final char BRACE_OPEN_CHAR = '{';
  /**
   * Character which closes a parenthesis.
   */
  private static final char BRACE_CLOSED_CHAR = '}';

  /**
   * The original token text that was last detected.
   */
  private String lastUpdatedOriginalTokenText;

  /**
   * The token ID that was last detected.
   */
  private byte lastUpdatedTokenId;

  /**
   * Used for parenthesis.
   */
  private int[][] lastIntRanges;
  
  /**
   * The names of the elements that have attributes which should be treated.
   */
  private final String[] elementsWithXPathAttributes;
  
  /**
   * The lengths of the element names array.
   */
  private final int[] elementsWithXPathAttributesLen;
  
  /**
   * Maps element names to the names of their XPath attributes.
   */
  private final Map<String, List<String>> elementsToAttributesMap = new HashMap<>();

  String lastKnownTag;
  
  /**
   * Constructor.
   * 
   * @param elementsToAttributesMap All names of elements that have attributes which acts like an Xpath parser.
   */
  public XPathActivationRule(Map<String, List<String>> elementsToAttributesMap) {
    
    //Assign the map and the elements with attributes array and the len array.
    this.elementsToAttributesMap.putAll(elementsToAttributesMap);
    elementsWithXPathAttributes = elementsToAttributesMap.keySet().toArray(new String[0]);
    elementsWithXPathAttributesLen = new int[elementsWithXPathAttributes.length];
    for (int i = 0; i < elementsWithXPathAttributesLen.length; i++) {
      elementsWithXPathAttributesLen[i] = elementsWithXPathAttributes[i].length();
    }
  }
 
  @Override
  public boolean isStartTag(byte tokenID) {
    return super.isStartTag(tokenID) || tokenID == 17;
  }
  
  @Override
  public void update(byte tokenId, String originalTokenText, String trimmedTokenText) {
    
    lastUpdatedTokenId = tokenId;
    lastUpdatedOriginalTokenText = originalTokenText;
    lastIntRanges = null;
    
    final boolean isEmpty = trimmedTokenText.isEmpty();
    
    boolean pushback = false;
    do {
      logger.debug("Updating {} - '{}'\t in state {}{}",
          tokenId, trimmedTokenText, state,
          pushback ? " (pushed back)" : "");
      pushback = false;
      
      switch (state) {
        case S_INITIAL:

          if (isStartTag(tokenId) && !trimmedTokenText.startsWith("</")) {
            // (ModuleName:)?TagName
            // Find the ModuleName:
            int nameStart = trimmedTokenText.indexOf(':') + 1;
            // No prefix, skip the '<' character.
            if (nameStart == 0 && !trimmedTokenText.isEmpty() && trimmedTokenText.charAt(0) == '<') {
              nameStart++;
            }
            
            boolean found = false;
            
            // Find the element name
            for (int i = 0; i < elementsWithXPathAttributes.length && !found; i++) {
              lastKnownTag = null;
              if (trimmedTokenText.length() - nameStart == elementsWithXPathAttributesLen[i]
                  && trimmedTokenText.regionMatches(nameStart, elementsWithXPathAttributes[i], 0, elementsWithXPathAttributesLen[i])) {
                found = true;
                lastKnownTag = elementsWithXPathAttributes[i];
              }
            }
            // XPath is inside a start-tag and no xpath inside open tags are defined.
            // This is the case of start-tags with use-when.
            state = found ? S_XE_RECOGNIZED_OPEN_TAG : S_NXE_RECOGNIZED_OPEN_TAG;
          }
          break;
        case S_XE_RECOGNIZED_OPEN_TAG:
          final List<String> xpathAttributes = elementsToAttributesMap.get(lastKnownTag);
          if (tokenId == 7 && xpathAttributes != null && xpathAttributes.contains(trimmedTokenText)) {
            //One of the defined xpath attributes detected.
            state = S_XE_RECOGNIZED_ATTRIBUTE_NAME;
          } else if (tokenId != 7 && tokenId != 9) {
            if (isAttributeValueQuote(tokenId)) {
              updateParenthesisRangeAndCorrespondingState(
                  tokenId, 
                  originalTokenText, 
                  Map.of(
                      (byte) 4, new byte[] {S_XE_ACTIVE_OPEN_PARANTHESIS_SQ, S_XE_ACTIVE_SQ}, 
                      (byte) 3, new byte[] {S_XE_ACTIVE_OPEN_PARANTHESIS_DQ, S_XE_ACTIVE_DQ}));  
            } else if (tokenId == 6) {
              pushback = true;
              state = S_INITIAL;
            } else {
              //The current attribute was not an xpath attribute. Reset the state.
              state = S_INITIAL;
            }
          }
          break;
        case S_XE_RECOGNIZED_ATTRIBUTE_NAME:
          if (XMLTokens.isEqualToken(tokenId, trimmedTokenText)) {
            state = S_XE_RECOGNIZED_EQUALS_OPERATOR;
          } else if (tokenId == 7 && trimmedTokenText.isEmpty()) {
            //Move forward. The attribute name may contain spaces and we receive one token at a time.
          } else if (tokenId == 6) {
            pushback = true;
            state = S_INITIAL;
          } else {
            //Not possible.
            state = S_INITIAL;
          }
          break;
        case S_XE_RECOGNIZED_EQUALS_OPERATOR:
          if (tokenId == 4) {
            state = S_XE_ACTIVE_SQ;
          } else if (tokenId == 3) {
            state = S_XE_ACTIVE_DQ;
          } else if (tokenId == 7 && trimmedTokenText.isEmpty()) {
            //Whitespace only. Do nothing. Expect an attribute value begin token to be the next (non-whitespace) token.
          } else {
            //Not possible. Expect attribute value begin token to be the next (except whitespace) token.
            pushback = true;
            state = S_INITIAL;
          }
          break;
        case S_NXE_RECOGNIZED_OPEN_TAG:
          if (tokenId == 7) {
            if (trimmedTokenText.endsWith("use-when")) {
              state = S_NXE_RECOGNIZED_ATTRIBUTE_NAME_USE_WHEN;
            }
          } else if (isAttributeValueQuote(tokenId)) {
            updateParenthesisRangeAndCorrespondingState(
                tokenId, 
                originalTokenText, 
                
                //An attribute value template in a literal element's attribute.
                Map.of(
                    (byte) 4, new byte[] {S_NXE_ACTIVE_OPEN_PARANTHESIS_SQ, S_NXE_ACTIVE_SQ}, 
                    (byte) 3, new byte[] {S_NXE_ACTIVE_OPEN_PARANTHESIS_DQ, S_NXE_ACTIVE_DQ}));
          } else if (tokenId == 9) {
            //Skip whitespace.
          } else if (tokenId == 6) {
            pushback = true;
            state = S_INITIAL;
          } else {
            //Unexpected this time. We have a use-when inside a start tag + other unexpected token.
            state = S_INITIAL;
          }
          break;
        case S_NXE_RECOGNIZED_ATTRIBUTE_NAME_USE_WHEN:
          if (XMLTokens.isEqualToken(tokenId, trimmedTokenText)) {
            state = S_NXE_RECOGNIZED_EQUALS_OPERATOR_USE_WHEN;
          } else if (tokenId == 7 && trimmedTokenText.isEmpty()) {
            //Whitespace only. Do nothing. Expect an attribute value begin token to be the next (except whitespace) token.
          } else {
            //Not possible. Expect attribute value begin token to be the next (except whitespace) token.
            state = S_INITIAL;
          }
          break;
        case S_NXE_RECOGNIZED_EQUALS_OPERATOR_USE_WHEN:
          if (isAttributeValueQuote(tokenId)) {
            lastIntRanges = getAllValueRanges(tokenId, lastUpdatedOriginalTokenText);
            state = (tokenId == 4) ? S_NXE_USE_WHEN_ACTIVE_SQ : S_NXE_USE_WHEN_ACTIVE_DQ;
          } else if (tokenId == 7 && trimmedTokenText.isEmpty()) {
            //Do nothing
          } else {
            //Not possible. Expect attribute value begin token to be the next (except whitespace) token.
            pushback = true;
            state = S_INITIAL;
          }
          break;
        case S_XE_ACTIVE_OPEN_PARANTHESIS_SQ:
        case S_XE_ACTIVE_OPEN_PARANTHESIS_DQ:
          pushback = handleActiveOpenParenthesisState(
              tokenId, 
              Map.of(
                  (byte) 4, S_XE_ACTIVE_OPEN_PARANTHESIS_SQ, 
                  (byte) 3, S_XE_ACTIVE_OPEN_PARANTHESIS_DQ), 
              trimmedTokenText, 
              originalTokenText, 
              Map.of(
                  S_XE_ACTIVE_OPEN_PARANTHESIS_SQ, S_XE_ACTIVE_SQ, 
                  S_XE_ACTIVE_OPEN_PARANTHESIS_DQ, S_XE_ACTIVE_DQ), 
              S_XE_RECOGNIZED_OPEN_TAG);
          break;
        case S_XE_ACTIVE_SQ:
        case S_XE_ACTIVE_DQ:
          if (tokenId == 4 && state == S_XE_ACTIVE_SQ
              || (tokenId == 3 && state == S_XE_ACTIVE_DQ)) {
            //Still inside the attribute value, unless the token starts with the closing quote.
            if (!isEmpty
                && trimmedTokenText.charAt(0) == getQuoteCharBasedOnState()) {
              pushback = true;
              state = S_XE_RECOGNIZED_OPEN_TAG;
            }
            
          } else {
            //Error state. Just push back the last token and return to an initial state.
            pushback = true;
            state = S_XE_RECOGNIZED_OPEN_TAG;
          }
          break;
        case S_NXE_ACTIVE_SQ:
        case S_NXE_ACTIVE_DQ:
          if (tokenId == 4 && state == S_NXE_ACTIVE_SQ
              || (tokenId == 3 && state == S_NXE_ACTIVE_DQ)) {
            //Still inside the attribute value, unless the token starts with the closing quote.
            if (!isEmpty
                && trimmedTokenText.charAt(0) == getQuoteCharBasedOnState()) {
              pushback = true;
              state = S_NXE_RECOGNIZED_OPEN_TAG;
            } else {
              lastIntRanges = getParenthesisRange(originalTokenText, false);
              
              if (lastIntRanges == null) {
                //No parenthesis, move to not xml-editing recognized start-tag.
                state = S_NXE_RECOGNIZED_OPEN_TAG;
              } else if (lastParenthesisDoesNotClose(lastIntRanges, originalTokenText)) {
                state = state == S_NXE_ACTIVE_SQ ? S_NXE_ACTIVE_OPEN_PARANTHESIS_SQ : S_NXE_ACTIVE_OPEN_PARANTHESIS_DQ;
              }
            }
          } else if (tokenId == 7) {
            pushback = true;
            //An attribute name was detected, push it back and check it in the start tag state.
            state = S_NXE_RECOGNIZED_OPEN_TAG;
          } else {
            //Error state. Just push back the last token and return to an initial state.
            pushback = true;
            state = S_INITIAL;
          }
          break;
        case S_NXE_ACTIVE_OPEN_PARANTHESIS_SQ:
        case S_NXE_ACTIVE_OPEN_PARANTHESIS_DQ:
          pushback = handleActiveOpenParenthesisState(
              tokenId, 
              Map.of(
                  (byte) 4, S_NXE_ACTIVE_OPEN_PARANTHESIS_SQ, 
                  (byte) 3, S_NXE_ACTIVE_OPEN_PARANTHESIS_DQ), 
              trimmedTokenText, 
              originalTokenText, 
              Map.of(
                  S_NXE_ACTIVE_OPEN_PARANTHESIS_SQ, S_NXE_ACTIVE_SQ, 
                  S_NXE_ACTIVE_OPEN_PARANTHESIS_DQ, S_NXE_ACTIVE_DQ), 
              S_NXE_RECOGNIZED_OPEN_TAG);
          break;
        case S_NXE_USE_WHEN_ACTIVE_SQ:
        case S_NXE_USE_WHEN_ACTIVE_DQ:
          if (tokenId == 4 && state == S_NXE_USE_WHEN_ACTIVE_SQ
              || (tokenId == 3 && state == S_NXE_USE_WHEN_ACTIVE_DQ)) {
            //Still inside the attribute value, unless the token starts with the closing quote.
            if (!isEmpty
                && trimmedTokenText.charAt(0) == getAttributeValueQuoteChar(tokenId)) {
              //The attribute value was closed.
              state = S_NXE_RECOGNIZED_OPEN_TAG;
            } 
            
          } else {
            //Error state. Just push back the last token and return to the start tag state.
            pushback = true;
            state = S_NXE_RECOGNIZED_OPEN_TAG;
          }
          break;
        default:
          logger.error("Illegal state.");
      }
      logger.debug("", state);
    } while (pushback);
  }

  private void updateParenthesisRangeAndCorrespondingState(
      byte attrValueQuoteTokenID, 
      String originalTokenText, 
      Map<Byte, byte[]> attrValueQuoteTokenToParanthesisBasedStateMap) {
    
    lastIntRanges = getParenthesisRange(originalTokenText, false);
    
    if (lastIntRanges != null) {
      //Get the state related to an open parenthesis.
      byte[] states = attrValueQuoteTokenToParanthesisBasedStateMap.get(attrValueQuoteTokenID);
      state = lastParenthesisDoesNotClose(lastIntRanges, originalTokenText) ? states[0] : states[1];
    }
    
  }
  
  private boolean handleActiveOpenParenthesisState(
      byte attrValueQuoteTokenID, 
      Map<Byte, Byte> quoteTokenIDToActiveOpenParentesisStateMap,
      String trimmedTokenText, 
      String originalTokenText, 
      Map<Byte, Byte> activeOpenParanthesisStateToActiveQuoteState, 
      byte openTagStateForAttrNameTokenID) {
    
    boolean pushback = false;
    if (isAttributeValueQuote(attrValueQuoteTokenID) 
        && state == quoteTokenIDToActiveOpenParentesisStateMap.get(attrValueQuoteTokenID)) {
      if (!trimmedTokenText.isEmpty() 
          && trimmedTokenText.charAt(0) == getQuoteCharBasedOnState()) {
        //Maybe the attribute was empty.
        
        //Execute the same branch in the next iteration.
        pushback = true;
        state = openTagStateForAttrNameTokenID;
      } else {

        lastIntRanges = getParenthesisRange(originalTokenText, true);
        if (lastIntRanges == null) {
          logger.error("This should not happen. There should be at least a range because it was an open parenthesis in the token before.");
        } else if (!lastParenthesisDoesNotClose(lastIntRanges, originalTokenText)) {
          //The parenthesis are closed, so take it back to the active state where it was when the parenthesis was encountered.
          state = activeOpenParanthesisStateToActiveQuoteState.get(state);
        }
      }
    } else if (attrValueQuoteTokenID == 7) {
      //The same state, but check it with the next iteration.
      pushback = true;
      state = openTagStateForAttrNameTokenID;
    } else {
      //The attribute is no longer active.
      //Execute the same branch in the next iteration.
      pushback = true;
      state = S_INITIAL;
    }
    return pushback;
  }

  /**
   * Get the quote character based on the current state. 
   * @return The quote character based on the current state.
   */
  private char getQuoteCharBasedOnState() {
    return (state == S_XE_ACTIVE_SQ 
        || state == S_NXE_ACTIVE_SQ 
        || state == S_NXE_ACTIVE_OPEN_PARANTHESIS_SQ 
        || state == S_XE_ACTIVE_OPEN_PARANTHESIS_SQ) 
        ? '\'' : '"';
  }
  
  /**
   * Get the ranges of the part of the token.
   * 
   * @param tokenId The ID of the token.
   * @param originalTokenText The original text of the token.
   * @return Ranges of the part of the token.
   */
  private static int[][] getAllValueRanges(byte tokenId, String originalTokenText) {
    int len = originalTokenText.length();
    // If the value ends in a quote, assume that we also began
    // with a quote and thus don't include them in the range
    int end = originalTokenText.charAt(len - 1) == getAttributeValueQuoteChar(tokenId) ? len - 1 : len;
    
    return new int[][] {{1, end}};
  }

  /**
   * Checks if the last parenthesis contained in {@code ranges} is closed.
   * 
   * @param ranges The ranges array.
   * @param originalTokenText The original text of the token
   * @return <code>true</code> if the last parenthesis found is not closed.
   */
  private static boolean lastParenthesisDoesNotClose(int[][] ranges, String originalTokenText) {
    boolean isNotClosed = ranges[ranges.length - 1][1] < 0;
    if (logger.isDebugEnabled()) {
      logger.debug("The parenthesis are not closed for: '{}' = {}", originalTokenText, isNotClosed);
      logger.debug("Ranges are: '{}", dumpRangesArray(ranges));            
    }
    
    return isNotClosed;
  }
  
  /**
   * Dump the contents of ranges array.
   * @param ranges Array of ranges.
   * @return String representation of the ranges array.
   */
  private static String dumpRangesArray(int[][] ranges) {
    StringBuilder builder = new StringBuilder();
    for (int i = 0; i < ranges.length; i++) {
      builder.append(Arrays.toString(ranges[i])).append(',');
    }
    return builder.toString();
  }
  
  /**
   * Returns all location couples representing ranges where parenthesis
   * are met in the {@code text}.<br>
   * 
   * @param text The quoted token text.
   * @param alreadyOpenParenthesis <code>true</code> if the text is known to start with a parenthesis still open, <code>false</code> otherwise.
   * @return The ranges for the given text, or <code>null</code> if there are none.
   */
  private static int[][] getParenthesisRange(String text, boolean alreadyOpenParenthesis) {
    logger.debug("Find all ranges in |{}|", text);
    int startingIndex = 0;
    int parenthesisLocationStart = alreadyOpenParenthesis ? 0 : -1;
    int parenthesisLocationEnd = -1;

    int[][] ranges = null;
    boolean rangeFound;
    int rangesCurrentIndex = 0;
    
    int len = text.length();
    
    do {
      
      int i = startingIndex;
      for (rangeFound = false; i < len && !rangeFound; rangeFound = parenthesisLocationStart != -1 && parenthesisLocationEnd != -1, i++) {
        char ch = text.charAt(i);
        int nextCh = i < len - 1 ? text.charAt(i + 1) : -1;
        
        // Ignore {{ and }}
        if (ch == BRACE_OPEN_CHAR && nextCh == BRACE_OPEN_CHAR 
            || ch == BRACE_CLOSED_CHAR && nextCh == BRACE_CLOSED_CHAR) {
          i++;
        } else if (parenthesisLocationStart == -1) {
          
          if (ch == BRACE_OPEN_CHAR) {
            parenthesisLocationStart = i + 1;
          }
        } else if (ch == BRACE_CLOSED_CHAR) {
          parenthesisLocationEnd = i;
        }
      }
      
      //Start searching from last position.
      startingIndex = (parenthesisLocationEnd == -1) ? len : parenthesisLocationEnd + 1;
      
      if (parenthesisLocationStart == -1) { 
        return ranges;
      }
      
      if (ranges == null) {
        ranges = new int[1][];
        rangesCurrentIndex = 0;
      } else if (rangesCurrentIndex == ranges.length) {
        int[][] newRanges = new int[rangesCurrentIndex + 1][];
        System.arraycopy(ranges, 0, newRanges, 0, ranges.length);
        ranges = newRanges;
      }
      
      ranges[rangesCurrentIndex] = new int[] { parenthesisLocationStart, parenthesisLocationEnd };
      rangesCurrentIndex++;
      parenthesisLocationStart = -1;
      parenthesisLocationEnd = -1;
    } while (true);
  }

  /**
   * The states for which this rule should be applied. In case that {@code #getActivationState()} returns
   * one of these values, a non-null set of ranges should be expected from {@link #getRanges()}.
   */
  private static final int[] ACTIVATION_STATES = {
      /* Deactivate the lexer if one of these states is not met. */
      S_XE_ACTIVE_OPEN_PARANTHESIS_SQ, S_XE_ACTIVE_OPEN_PARANTHESIS_DQ,
      S_XE_ACTIVE_SQ, S_XE_ACTIVE_DQ, S_NXE_ACTIVE_SQ, S_NXE_ACTIVE_DQ,
      S_NXE_ACTIVE_OPEN_PARANTHESIS_SQ, S_NXE_ACTIVE_OPEN_PARANTHESIS_DQ,
      S_NXE_USE_WHEN_ACTIVE_SQ, S_NXE_USE_WHEN_ACTIVE_DQ
      };
  
  static {
    Arrays.sort(ACTIVATION_STATES);
  }
  
  private static final ActivationRange[] EMPTY_RANGES = new ActivationRange[0];
  
  @Override
  public int getActivationState() {
    return Arrays.binarySearch(ACTIVATION_STATES, state) >= 0 ? 
        ACTIVE : NOT_ACTIVE;
  }
  
  @Override
  public boolean useSavedLexicalState() {
    //The active state for which parenthesis component should be used, and not until the end of the line.
    if (((state == S_NXE_ACTIVE_SQ || state == S_NXE_ACTIVE_DQ) 
        && lastIntRanges != null && lastIntRanges.length >= 2)) {
      //When the ranges array length is >= 2 (for example, {a}{b}{c} -> last len =2), this means that at least one parenthesis was closing.
      //Use the length of the last token to increase the length of what is detected.
      return false;
    } else {
      return true;
    } 
  }

  @Override
  public ActivationRange[] getRanges() {
    ActivationRange[] ranges = null;

    if (isAttributeValueQuote(lastUpdatedTokenId)) {
      
      int len = lastUpdatedOriginalTokenText.length();
      
      if (isActiveState()) {
        logger.debug("", new Supplier[] {() -> Arrays.toString(lastIntRanges)});
        
        if (lastIntRanges != null) {
          ranges = getParenthesisRanges();
        }
      }
      
      if (ranges == null) {
        if (state == S_XE_ACTIVE_SQ || state == S_XE_ACTIVE_DQ
            //use-when active states 
            || state == S_NXE_USE_WHEN_ACTIVE_SQ || state == S_NXE_USE_WHEN_ACTIVE_DQ) {
          
          //Exclude the surrounding quotes from the range.
          final char quoteChar = state == S_XE_ACTIVE_SQ || state == S_NXE_USE_WHEN_ACTIVE_SQ ? 
              '\'' : '"';
          
          int beginIndex = lastUpdatedOriginalTokenText.charAt(0) == quoteChar ? 1 : 0;
          int endIndex;
          
          // A token of at most one character has no closing quote
          if (len <= 1) {
            endIndex =  beginIndex;
          } else {
            endIndex = lastUpdatedOriginalTokenText.charAt(len - 1) == quoteChar ? len - 1 : len;
          }
          
          if (endIndex >= beginIndex) {
            ranges = new ActivationRange[1];
            ranges[0] = new ActivationRange(beginIndex, endIndex);
          }
        }
      }
      
      if (ranges != null && ranges.length == 0) {
        ranges = null;
      }
    }
    
    final ActivationRange[] rangesLog = ranges;
    logger.debug(() -> "Created ranges " + Arrays.toString(rangesLog));
    
    return ranges;
  }
  
  private boolean isActiveState() {
    return state == S_NXE_ACTIVE_SQ || state == S_NXE_ACTIVE_DQ
        || state == S_XE_ACTIVE_SQ || state == S_XE_ACTIVE_DQ
        || state == S_XE_ACTIVE_OPEN_PARANTHESIS_SQ || state == S_XE_ACTIVE_OPEN_PARANTHESIS_DQ
        || state == S_NXE_ACTIVE_OPEN_PARANTHESIS_SQ || state == S_NXE_ACTIVE_OPEN_PARANTHESIS_DQ;
  }
  
  /**
   * Create the activation ranges from the last parenthesis ranges.
   * @return activation ranges.
   */
  private ActivationRange[] getParenthesisRanges() {
    
    final int rangeCount = lastIntRanges.length;
    ArrayList<ActivationRange> rangeList = new ArrayList<>(rangeCount);
    
    int len = lastUpdatedOriginalTokenText.length();
    
    for (int i = 0; i < rangeCount; i++) {
      int beginIndex = lastIntRanges[i][0];
      int endIndex = lastIntRanges[i][1];
      
      if (endIndex == -1) {
        final char quoteChar = state == S_NXE_ACTIVE_SQ || state == S_NXE_ACTIVE_OPEN_PARANTHESIS_SQ ?
            '\'' : '"';
        endIndex = quoteChar == lastUpdatedOriginalTokenText.charAt(len - 1) ? len - 1 : len;
      }
      
      if (endIndex >= beginIndex) {
        rangeList.add(new ActivationRange(beginIndex, endIndex));
      }
    }
    
    return rangeList.toArray(EMPTY_RANGES);
  }
}
