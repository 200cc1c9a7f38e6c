package com.valtevik.tokenmarker;

/**
 * All the states kept for one line: the primary and secondary lexical states and the states of
 * the activation rules.
 */
interface FullLexicalState extends Cloneable {

  /**
   * @return The states of the activation rules, one for each rule.
   */
  byte[] getRuleStates();

  /**
   * @return The state of the primary lexer.
   */
  LexicalState getPrimaryLexicalState();

  /**
   * @return The state of the secondary lexer.
   */
  LexicalState getSecondaryLexicalState();

  /**
   * @param state The state of the primary lexer.
   */
  void setPrimaryLexicalState(LexicalState state);

  /**
   * @param state The state of the secondary lexer.
   */
  void setSecondaryLexicalState(LexicalState state);

  /**
   * @return A deep copy of these states.
   */
  FullLexicalState clone();
}
