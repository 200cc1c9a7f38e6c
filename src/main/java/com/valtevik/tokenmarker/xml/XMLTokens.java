package com.valtevik.tokenmarker.xml;

import ro.dalvetec.syntaxhighlight.marker.Tokens;

/**
 * Token ids of the XML lexer.
 */
public abstract class XMLTokens extends Tokens {

  /**
   * Gets whether the token is the '=' operator (id 9) between an attribute name and its value.
   * 
   * @param tokenId The token id.
   * @param tokenText The token text.
   * @return <code>true</code> for the '=' operator.
   */
  public static boolean isEqualToken(byte tokenId, String tokenText) {
    // The literal is the receiver, so a null text gives false instead of throwing.
    return tokenId == 9 && "=".equals(tokenText);
  }
}
