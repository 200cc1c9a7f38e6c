package com.valtevik.tokenmarker.activation;

/**
 * Base for activation rules targeting XML content.
 */
public abstract class AbstractXMLActivationRule extends AbstractActivationRule {
  
  /**
   * Single quote.
   */
  protected static final char SINGLE_QUOTE_CHAR = '\'';
  /**
   * Double quote.
   */
  protected static final char DOUBLE_QUOTE_CHAR = '"';

  /**
   * Gets whether the token is an attribute value quote (single or double quotes). 
   * @param tokenID The tokenID.
   * @return <code>true</code> if it is a single or a double quote.
   */
  public static boolean isAttributeValueQuote(byte tokenID) {
    return tokenID == 4 || tokenID == 3;
  }
  
  /**
   * Gets the attribute value quote char (single or double).
   * @param tokenID The tokenID.
   * @return The quote char.
   */
  public static char getAttributeValueQuoteChar(byte tokenID) {
    // Any id other than 4 gives the double quote, including ids that are not quotes at all.
    return tokenID == 4 ? SINGLE_QUOTE_CHAR: DOUBLE_QUOTE_CHAR;
  }
  
  /**
   * Determine whether a token is just before attribute value.
   * 
   * @param tokenId    The token id.
   * 
   * @return <code>true</code> if the token is something that needs to be preserved between
   * the attribute start tag and it's value. 
   */
  public static boolean isAttributeRelatedToken(byte tokenId) {
    // Tokens with ids 7 and 9 and quote tokens may appear between an open tag and its attribute
    // value without breaking recognition.
    return tokenId == 7 || tokenId == 9 || isAttributeValueQuote(tokenId);
  }
  
  /**
   * Gets whether the token is for an XML start tag (opening tag).
   * @param tokenID The token id.
   * @return <code>true</code> for start tag tokens.
   */
  public boolean isStartTag(byte tokenID) {
    return tokenID == 6;
  }
}
