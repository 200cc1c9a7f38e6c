package com.valtevik.tokenmarker;

import java.io.IOException;
import java.io.Reader;

/**
 * Base of the lexers (JFlex style) that split a line into tokens. The token marker resets the
 * lexer on each line and gives it the lexical state the previous line ended in.
 */
public abstract class AbstractLexer {

  /**
   * The input of the current line.
   */
  protected Reader reader;
  /**
   * <code>true</code> when the current line is the first one of the document.
   */
  protected boolean documentStart;
  /**
   * The current lexical state. The lexer changes it in place while it reads the line.
   */
  private LexicalState lexicalState;

  /**
   * Reads the next token.
   *
   * @return The next token or <code>null</code> at the end of the input.
   * @throws IOException When the input cannot be read.
   * @throws LexerException When no token matches the input.
   */
  public abstract Symbol yylex() throws IOException, LexerException;

  /**
   * Enters a lexer state.
   *
   * @param newState The state.
   */
  public abstract void yybegin(int newState);

  /**
   * @return The name of the lexer.
   */
  public abstract String getName();

  /**
   * @return A new lexical state, at the start of a document.
   */
  public abstract LexicalState createLexicalState();

  /**
   * @return The lexical state at the start of a document.
   */
  public LexicalState getInitialLexicalState() {
    // Each call builds a new state, so a caller may change the result without touching the state
    // of another line.
    return createLexicalState();
  }

  /**
   * Sets the input. The lexical state is not changed.
   *
   * @param reader The new input.
   */
  public void reset(Reader reader) {
    // Only the input is replaced; the lexical state and documentStart stay as they were, so both
    // must be set for every line before yylex is called.
    this.reader = reader;
  }

  /**
   * @return The current lexical state, the object itself.
   */
  public LexicalState getLexicalState() {
    // The live object: the next line changes it in place, so a caller that keeps it clones it
    // first.
    return lexicalState;
  }

  /**
   * @param lexicalState The lexical state to continue from. It is kept, not copied.
   */
  public void setLexicalState(LexicalState lexicalState) {
    // The lexer changes this object while it reads, so passing a state cached for a line without
    // cloning it would change the cache.
    this.lexicalState = lexicalState;
  }

  /**
   * @param documentStart <code>true</code> when the next line is the first one of the document.
   */
  public void setDocumentStart(boolean documentStart) {
    this.documentStart = documentStart;
  }
}
