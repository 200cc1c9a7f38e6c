package com.valtevik.tokenmarker.activation;

/**
 * A part of a token that is marked on the second level.
 */
public class ActivationRange {

  /**
   * The index of the first character of the part, in the token text.
   */
  public int beginIndex;
  /**
   * The index after the last character of the part, in the token text.
   */
  public int endIndex;

  /**
   * Constructor.
   * 
   * @param beginIndex The index of the first character of the part.
   * @param endIndex The index after the last character of the part.
   */
  public ActivationRange(int beginIndex, int endIndex) {
    // Half open range: [2, 5) covers indices 2, 3 and 4, and equal indices make an empty part.
    this.beginIndex = beginIndex;
    this.endIndex = endIndex;
  }

  @Override
  public String toString() {
    return "[" + beginIndex + ", " + endIndex + ")";
  }
}
