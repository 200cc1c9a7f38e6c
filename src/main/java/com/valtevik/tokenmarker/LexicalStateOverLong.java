package com.valtevik.tokenmarker;

/**
 * Lexical state packed in a long. The initial state has all bits cleared.
 */
public class LexicalStateOverLong extends LexicalState {

  /**
   * The packed state.
   */
  public long bits;

  /**
   * Determine if this lexical state is identical to another.
   *
   * @param o The other lexical state to compare with.
   * @return <code>true</code> if the two lexical states are of the same class and have the same bits.
   */
  @Override
  public boolean equals(Object o) {
    // The class check keeps equals symmetric with the subclasses, which compare more fields.
    return o != null && o.getClass() == getClass() && ((LexicalStateOverLong) o).bits == bits;
  }

  @Override
  public int hashCode() {
    // Agrees with equals: states with the same bits hash alike, so states can serve as hash keys.
    return Long.hashCode(bits);
  }

  @Override
  public String toString() {
    return "LexicalStateOverLong { bits: " + bits + " }";
  }
}
