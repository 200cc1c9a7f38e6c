package com.valtevik.tokenmarker.md;

import com.valtevik.tokenmarker.LexicalState;
import com.valtevik.tokenmarker.LexicalStateOverLong;

/**
 * Holds information related to Markdown emphasis and also to XML embedded
 * snippets (inline XHTML) to be highlighted.
 * 
 */
public class LexicalStateOverLongWithEmphasis extends LexicalStateOverLong { 

  /**
   * <code>true</code> if the style is bold.
   */
  public boolean bold;
  
  /**
   * <code>true</code> if the style is italic.
   */
  public boolean italic;
  
  /**
   * <code>true</code> if the style is strike through.
   */
  public boolean strike;
  
  /**
   * <code>true</code> if the last line was an empty line.
   */
  public boolean lastLineWasEmpty;
  
  /**
   * Stores information about embedded XHTML snippets that could be highlighted.
   */
  public byte xmlLevel;
  
  /**
   * The hash code.
   */
  private static final int HASH_CODE = 17;
  
  /**
   * Determine if this lexical state is identical to another.
   *
   * @param	o	The other lexical state to compare with.
   * @return	<code>true</code> if the two lexical states are identical.
   */
  @Override
  public boolean equals(Object o) {

    // Also false for null, since instanceof fails on null.
    if (!(o instanceof LexicalStateOverLongWithEmphasis)) {
      return false;
    }
    
    LexicalStateOverLongWithEmphasis lsw = (LexicalStateOverLongWithEmphasis)o;
    // Compares the inherited bits as well as the emphasis flags and xmlLevel, so two states
    // differing only in any of them are distinct.
    return (this.bits==lsw.bits && this.bold==lsw.bold && this.italic==lsw.italic 
    		&& this.strike==lsw.strike && this.lastLineWasEmpty==lsw.lastLineWasEmpty
    		&& this.xmlLevel==lsw.xmlLevel);

  }
  
  /**
   * Return the hash code for this lexical state.
   *
   * @return	The hash code for this lexical state.
   */
  @Override
  public int hashCode() {
    // A constant hash stays consistent with equals whatever the fields hold, at the price that all
    // instances collide in hash-based collections.
    return HASH_CODE;
  }
  
  /**
   * Clone this lexical state.
   *
   * @return	A clone of this lexical state.
   */
  @Override
  public LexicalState clone() {
    // Copies the fields explicitly after super.clone(); a field added to this class must also be
    // copied here and compared in equals.
    LexicalStateOverLongWithEmphasis lsw = (LexicalStateOverLongWithEmphasis)super.clone();
    lsw.bits = this.bits;
    lsw.bold = this.bold;
    lsw.italic = this.italic;
    lsw.strike = this.strike;
    lsw.lastLineWasEmpty = this.lastLineWasEmpty;
    lsw.xmlLevel = this.xmlLevel;
    return lsw;
  }
  
  /**
   * Returns the state.
   * 
   * @return	The state.
   */
  @Override
  public String toString() {
    return new StringBuilder(super.toString()).
    			append(" { bold: ").append(this.bold).
    			append(", italic: ").append(this.italic).
    			append(", strikeThrough: ").append(this.strike).
    			append(", lastLinwWasEmpty: ").append(this.lastLineWasEmpty).
    			append(", xmlLevel: ").append(this.xmlLevel).
    			append(" }").
    			toString();
  }
}
