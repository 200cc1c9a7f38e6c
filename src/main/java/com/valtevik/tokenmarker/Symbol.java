package com.valtevik.tokenmarker;

/**
 * A token found by a lexer.
 */
public class Symbol {

  /**
   * The token id.
   */
  private final byte tokenId;
  /**
   * The number of characters of the token.
   */
  private final int length;

  /**
   * Constructor.
   *
   * @param tokenId The token id.
   * @param length The number of characters of the token.
   */
  public Symbol(byte tokenId, int length) {
    // Both fields are final, so a symbol never changes once it is built.
    this.tokenId = tokenId;
    this.length = length;
  }

  /**
   * @return The token id.
   */
  public byte getTokenId() {
    return tokenId;
  }

  /**
   * @return The number of characters of the token.
   */
  public int getLength() {
    return length;
  }
}
