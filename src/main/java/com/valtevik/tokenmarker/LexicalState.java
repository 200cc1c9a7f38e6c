package com.valtevik.tokenmarker;

/**
 * The state a lexer is in at the end of a line. The token marker keeps one for each line
 * and hands a clone of it to the lexer that marks the next line.
 */
public abstract class LexicalState implements Cloneable {

  /**
   * Clone this lexical state. Subclasses with fields that are not primitives copy them too.
   *
   * @return A copy of this lexical state that can be changed independently.
   */
  @Override
  public LexicalState clone() {
    try {
      // Object.clone copies fields one by one, so a subclass with arrays or objects must override
      // this, or two lines would share them.
      return (LexicalState) super.clone();
    } catch (CloneNotSupportedException e) {
      // Will not happen, lexical states are Cloneable.
      throw new IllegalStateException(e);
    }
  }
}
