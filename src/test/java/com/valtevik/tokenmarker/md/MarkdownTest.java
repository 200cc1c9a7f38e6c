/*
 * Checks where Markdown emphasis ends in a word, and that the emphasis-aware lexical state
 * compares every flag.
 */
package com.valtevik.tokenmarker.md;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.valtevik.tokenmarker.LexicalStateOverLong;

import org.junit.jupiter.api.Test;

class MarkdownTest {

  @Test
  void emphasisEnd() {
    MDLexerEmphasysEnd emphasisEnd = MDLexerEmphasysEnd.getInstance();
    // The count is the closing markers plus the punctuation after them, so three stars and a
    // period give 4.
    assertEquals(4, emphasisEnd.getEmphasisEnd("text***."));
    assertEquals(3, emphasisEnd.getEmphasisEnd("text__,"));
    assertEquals(2, emphasisEnd.getEmphasisEnd("text*!"));
    assertEquals(0, emphasisEnd.getEmphasisEnd("text."));
    // Markers with no text before them give 0.
    assertEquals(0, emphasisEnd.getEmphasisEnd("*."));
  }

  @Test
  void lexicalStateWithEmphasisEqualOnlyWhenEveryFlagMatches() {
    LexicalStateOverLongWithEmphasis state = new LexicalStateOverLongWithEmphasis();
    state.bits = 5;
    state.bold = true;
    LexicalStateOverLongWithEmphasis clone = (LexicalStateOverLongWithEmphasis) state.clone();
    assertEquals(state, clone);
    // Changing xmlLevel or italic each breaks equality, and changing the clone leaves the original
    // alone.
    clone.xmlLevel = 1;
    assertNotEquals(state, clone);
    assertEquals(0, state.xmlLevel);
    clone.xmlLevel = 0;
    clone.italic = true;
    assertNotEquals(state, clone);

    LexicalStateOverLong plain = new LexicalStateOverLong();
    plain.bits = 5;
    // A plain state with the same bits is unequal to this one in both directions.
    assertFalse(plain.equals(state) || state.equals(plain));
  }
}
