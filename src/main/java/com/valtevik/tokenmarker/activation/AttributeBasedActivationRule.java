package com.valtevik.tokenmarker.activation;

import java.util.Arrays;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Activation rule modeled on general attribute values. eg:
 * <pre>
 * &lt;xsl:apply-templates select=".|@*|node()" mode="gr.adf" .../&gt;
 * </pre>
 * Looking for sub tokens (eg version <code>'1.0'</code> below) corresponding to rules
 * attached to elements attributes. eg: <code>&lt;?xml version='1.0' &gt;</code>.
 * 
 * <br><br>
 * Rules exist for specific attributes (eg: version) matched with specific values (eg: '1.0').
 */
public class AttributeBasedActivationRule extends AbstractXMLActivationRule  {

  /** 
   * Logger for this class.
   */
  private static final Logger logger = LogManager.getLogger(AttributeBasedActivationRule.class.getName());
  /**
   * List of attribute names acting as activation "markers". eg: version.
   */
  private final String [] attributeNames;
  /**
   * List of attribute values acting as activation "markers". eg: '1.0'.
   */
  private final String[] attributeValues;
  /**
   * Both are compared ignoring case: openTag is "<name", matched while attributes follow, and
   * startTag is "<name>", a tag without attributes.
   */
  private final String openTag;
  private final String startTag;
  
  /**
   * We got a tag start. eg: &lt;xsl:apply-templates
   */
  private static final byte S_RECOGNIZED_OPEN_TAG = S_INITIAL + 1; 
  /**
   * We got one of the searched attribute names. eg: select
   */
  private static final byte S_RECOGNIZED_ATTRIBUTE_NAME = S_RECOGNIZED_OPEN_TAG + 1;
  /**
   * We got an equal operator. eg: &lt;xsl:apply-templates select= ...
   */
  private static final byte S_RECOGNIZED_EQUALS_OPERATOR = S_RECOGNIZED_ATTRIBUTE_NAME + 1;
  /**
   * We got an attribute value. eg: '.|@*|node()'
   */
  private static final byte S_RECOGNIZED_ATTRIBUTE_VALUE = S_RECOGNIZED_EQUALS_OPERATOR + 1;
  /**
   * Active on next token.
   */
  private static final byte S_ACTIVE_ON_NEXT_TOKEN = S_RECOGNIZED_ATTRIBUTE_VALUE + 1;
  
  /**
   * Activation rule is active.
   */
  private static final byte S_ACTIVE = S_ACTIVE_ON_NEXT_TOKEN + 1;
  
  /**
   * Constructor.
   * 
   * @param elementName     The element on which we expect the attributes to 
   * appear.
   * @param attributeNames  The attribute names to detect.
   * @param attributeValues The attribute values to detect.
   */
  public AttributeBasedActivationRule(
      String elementName, 
      String[] attributeNames, 
      String[] attributeValues) {
    // The caller's attributeNames array is lowercased in place and then kept, so the caller sees
    // the changed values too.
    this.attributeValues = attributeValues;
    for (int i = 0; i < attributeNames.length; i++) {
      // eg: make 'version' out of 'VERSION' (lowercase) so that it can be easily matched
      attributeNames[i] = attributeNames[i].toLowerCase();
    }
    this.attributeNames = attributeNames;
    openTag = "<" + elementName;
    startTag = openTag + ">";
  }

  private static boolean isEqualToken(byte tokenId, String tokenText) {
    return tokenId == 9 && "=".equals(tokenText);
  }
  
  private static boolean isCloseToken(byte tokenId, String tokenText) {
    return tokenId == 6 && ">".equals(tokenText);
  }

  @Override
  public void update(byte tokenId, String originalTokenText, String tokenText) {
    logger.debug("Updating {} - {} in state {}", tokenId, tokenText, state);
    switch (state) {
      case S_INITIAL:{
        if(isStartTag(tokenId)) {
          // An open tag without attributes still activates the rule, on the token after it.
          if(openTag.equalsIgnoreCase(tokenText)) {
            state = S_RECOGNIZED_OPEN_TAG;
          } else if(startTag.equalsIgnoreCase(tokenText)) {
            // Tag recognized <some-tag> NOT <some-tag attr...
            state = S_ACTIVE_ON_NEXT_TOKEN;
          }
        }
        break;
      }
      case S_RECOGNIZED_OPEN_TAG:{
        // Attribute names are matched ignoring case, since the stored names were lowercased.
        if(tokenId == 7
                && Arrays.asList(attributeNames).contains(tokenText.toLowerCase())) {
          state = S_RECOGNIZED_ATTRIBUTE_NAME;
          break;
        }
        if(isCloseToken(tokenId, tokenText)) {
          state = S_ACTIVE_ON_NEXT_TOKEN;
          break;
        }
        // Other attributes of the same tag are skipped while looking for a searched name.
        if(isAttributeRelatedToken(tokenId)) {
          // Ignore
          break;
        }
        
        // We throw back to S_INITIAL; the recognition will resume. 
        state = S_INITIAL; 
        break;
      }
      case S_RECOGNIZED_ATTRIBUTE_NAME:{
        if(isEqualToken(tokenId, tokenText)) {
          state = S_RECOGNIZED_EQUALS_OPERATOR;
        } else {
          // We throw back..
          state = S_INITIAL; 
        }
        break;
      }
      case S_RECOGNIZED_EQUALS_OPERATOR:{
        // Expecting the quote char or starting quote
        if(isAttributeValueQuote(tokenId) && containsAnyAttributeValue(tokenText)) {
          state = S_RECOGNIZED_ATTRIBUTE_VALUE;
        } else {
          // We throw back..
          state = S_INITIAL; 
        }
        break;
      }
      case S_RECOGNIZED_ATTRIBUTE_VALUE:{
        if(isCloseToken(tokenId, tokenText)) {
          state = S_ACTIVE_ON_NEXT_TOKEN;
          break;
        }
        if(isAttributeRelatedToken(tokenId)) {
          // Ignore...
          break;
        }
        // Any other token resets the recognition.
        state = S_INITIAL;
        break;
      }
      
      // This case falls through on purpose: the token after '>' is checked at once by the S_ACTIVE
      // case and may end activation straight away.
      case S_ACTIVE_ON_NEXT_TOKEN:{
        // Lexicalize the next token - It may be a template string.
        state = S_ACTIVE;
      }
      case S_ACTIVE:{
        // Inactive on any token other than the ones below.
        if(tokenId != 1 
            && tokenId != 0 && tokenId != 11 
            && tokenId != 5) {
          state = S_INITIAL;
        }
        break;
      }
      default:{
        logger.error("Illegal state.");
        break;
      }
    }
    logger.debug("--> {}", state);
  }

  private boolean containsAnyAttributeValue(String tokenText) {
    boolean containsAttrValue = false;
    String tokenTextLower = tokenText.toLowerCase();
    // Stops at the first configured value contained in the token.
    for (int i = 0; !containsAttrValue && i < attributeValues.length; i++) {
      containsAttrValue = tokenTextLower.contains(attributeValues[i].toLowerCase());
    }
    return containsAttrValue;
  }

  @Override
  public int getActivationState() {
    // Only S_ACTIVE activates; S_ACTIVE_ON_NEXT_TOKEN still reports NOT_ACTIVE for the tag token
    // itself.
    return state == S_ACTIVE ? ACTIVE : NOT_ACTIVE;
  }
}
