package com.valtevik.tokenmarker;

/**
 * Thrown by a lexer that finds text that no rule of its current state matches.
 */
public class LexerException extends Exception {

  /**
   * The message is the only state of the exception.
   */
  private static final long serialVersionUID = 1L;

  /**
   * Constructor.
   *
   * @param message The message.
   */
  public LexerException(String message) {
    super(message);
  }
}
