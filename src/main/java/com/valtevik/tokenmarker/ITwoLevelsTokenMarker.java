package com.valtevik.tokenmarker;

/**
 * The token marker that receives the tokens of both levels.
 */
public interface ITwoLevelsTokenMarker {

  /**
   * Adds a token after the last one of its level.
   *
   * @param length The token length.
   * @param id The first level token id.
   * @param sId The second level token id.
   * @param sTokenMarkerName The name of the second level lexer, <code>null</code> for a first
   * level token.
   * @param level 1 to add the token to the first level only, 2 to the second level only, 0 to both.
   */
  void addToken(int length, byte id, byte sId, String sTokenMarkerName, byte level);
}
