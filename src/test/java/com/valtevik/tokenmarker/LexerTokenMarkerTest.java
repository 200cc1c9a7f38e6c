/*
 * Tests the two-level token marker built from an XML primary lexer, CSS and JavaScript secondary
 * lexers, and rules that switch those lexers on inside style and event handler attribute values.
 * Each test builds its own marker with newMarker, marks lines by index with markTokensSync, and
 * then reads the cached first or second level tokens back. The checks cover tokens that tile each
 * line, lexical state carried from one line to the next, cached tokens that move with inserted and
 * deleted lines, the second level content, lexer errors, and input given as other character
 * sequence types.
 */
package com.valtevik.tokenmarker;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valtevik.tokenmarker.activation.ActivationRule;
import com.valtevik.tokenmarker.xhtml.CSSInAttributeActivationRule;
import com.valtevik.tokenmarker.xhtml.JSAttrActivationRule;

import java.util.List;
import java.util.stream.Collectors;

import javax.swing.text.Segment;

import org.junit.jupiter.api.Test;

import example.MarkFile;
import example.RegexLexer;
import ro.dalvetec.syntaxhighlight.marker.LineInfoTokens;
import ro.dalvetec.syntaxhighlight.marker.TokenInfo;
import ro.dalvetec.syntaxhighlight.marker.Tokens;

class LexerTokenMarkerTest {

  /**
   * Lines are inserted right away because a line index must exist before it is marked; after
   * resetLineCache, marking index 1 throws IllegalArgumentException.
   */
  private static LexerTokenMarker newMarker(int lines) {
    LexerTokenMarker marker = new LexerTokenMarker(RegexLexer.xml(),
        new AbstractLexer[] {RegexLexer.css(), RegexLexer.javaScript()},
        new ActivationRule[] {new CSSInAttributeActivationRule(), new JSAttrActivationRule()});
    marker.insertLines(0, lines);
    return marker;
  }

  /**
   * @return The tokens as "text/id/second level id/lexer name".
   */
  private static List<String> describe(LineInfoTokens tokens, String line) {
    // Each token's text is cut out of the line by its offset and length, so a zero-length token
    // shows as an empty text.
    return MarkFile.tokens(tokens).stream()
        .map(t -> line.substring(t.offsetInLine, t.offsetInLine + t.length) + "/" + t.id + "/" + t.sId + "/" + t.sTokenMarkerName)
        .collect(Collectors.toList());
  }

  @Test
  void linesAreCoveredByTokensAndCommentsGoOnToTheNextLine() {
    String[] lines = {"<p class=\"a\">Hi <!-- note", "still note --> <b/>", ""};
    LexerTokenMarker marker = newMarker(lines.length);
    for (int i = 0; i < lines.length; i++) {
      List<TokenInfo> tokens = MarkFile.tokens(marker.markTokensSync(lines[i], i));
      int offset = 0;
      for (TokenInfo token : tokens) {
        assertEquals(offset, token.offsetInLine);
        offset += token.length;
      }
      assertEquals(lines[i].length(), offset);
      // Every line ends with a token of id 127, the empty line included; in the second level test
      // that token has empty text.
      assertEquals(127, tokens.get(tokens.size() - 1).id);
    }
    assertEquals("still note -->/1/-1/null", describe(marker.getFirstLevelLineTokens(1), lines[1]).get(0));
  }

  @Test
  void nextLineRequestedWhenTheEndStateChanges() {
    LexerTokenMarker marker = newMarker(2);
    marker.markTokensSync("plain text", 0);
    assertFalse(marker.isNextLineRequested());
    marker.markTokensSync("plain <!-- open", 0);
    assertTrue(marker.isNextLineRequested());
  }

  @Test
  void insertedAndDeletedLinesKeepTheCachedTokensWithTheirLines() {
    LexerTokenMarker marker = newMarker(3);
    LineInfoTokens[] tokens = new LineInfoTokens[3];
    for (int i = 0; i < 3; i++) {
      tokens[i] = marker.markTokensSync("<p>" + i + "</p>", i);
    }
    marker.insertLines(1, 2);
    assertEquals(5, marker.getLineCount());
    assertSame(tokens[0], marker.getFirstLevelLineTokens(0));
    assertNull(marker.getFirstLevelLineTokens(1));
    assertSame(tokens[1], marker.getFirstLevelLineTokens(3));
    assertSame(tokens[2], marker.getFirstLevelLineTokens(4));
    marker.deleteLines(1, 2);
    assertEquals(3, marker.getLineCount());
    assertSame(tokens[1], marker.getFirstLevelLineTokens(1));
    assertSame(tokens[2], marker.getFirstLevelLineTokens(2));

    marker.resetLineCache();
    assertEquals(1, marker.getLineCount());
    assertThrows(IllegalArgumentException.class, () -> marker.markTokens("<p>", 1));
    marker.insertLines(0, 4);
    assertEquals(5, marker.getLineCount());

    TokenMarkerSecondLevel secondLevel = new TokenMarkerSecondLevel(new AbstractLexer[] {RegexLexer.css()}, null);
    secondLevel.ensureCapacity(3, true);
    for (int i = 0; i < 3; i++) {
      secondLevel.addToken(1, (byte) 3, (byte) 3, "CSS");
      secondLevel.markTokensSync(i, tokens[i]);
    }
    secondLevel.deleteLines(1, 1);
    assertSame(tokens[2], secondLevel.getLineTokens(1));
  }

  @Test
  void secondLevelMarksStyleWithCssAndEventsWithJavaScript() {
    String line = "<p style=\"color:red\" onclick=\"go(1)\">x</p>";
    LexerTokenMarker marker = newMarker(1);
    marker.markTokensSync(line, 0);
    List<String> secondLevel = describe(marker.getSecondLevelLineTokens(0), line);
    // Only the text between the quotes of style and onclick is split by CSS and JavaScript; the
    // quotes and all other tokens keep their first level ids.
    assertEquals(List.of("<p/6/-1/null", " /7/-1/null", "style/7/-1/null", "=/9/-1/null", "\"/3/-1/null",
        "color/3/3/CSS", ":/3/2/CSS", "red/3/4/CSS", "\"/3/-1/null",
        " /7/-1/null", "onclick/7/-1/null", "=/9/-1/null", "\"/3/-1/null",
        "go/3/1/JavaScript", "(/3/4/JavaScript", "1/3/2/JavaScript", ")/3/4/JavaScript", "\"/3/-1/null",
        ">/6/-1/null", "x/0/-1/null", "</p>/6/-1/null", "/127/-1/null"), secondLevel);
    assertArrayEquals(new String[] {"XML", "CSS", "JavaScript"}, marker.getAllLexerNames());

    // The flag is static and shared by every marker, so it is restored in finally so that no other
    // test runs with it on.
    LexerTokenMarker.disableNestedSyntaxHighlight(true);
    try {
      LexerTokenMarker oneLevel = newMarker(1);
      assertSame(oneLevel.markTokensSync(line, 0), oneLevel.getSecondLevelLineTokens(0));
      assertArrayEquals(new String[] {"XML"}, oneLevel.getAllLexerNames());
      // A record filled from a second level line is refilled from a one-level line, checking that
      // the first level fill clears the second level id and lexer name.
      TokenInfo toFill = marker.getSecondLevelLineTokens(0).getTokenInfo(5, null);
      oneLevel.getSecondLevelLineTokens(0).getTokenInfo(5, toFill);
      assertEquals(Tokens.USE_FIRST_LEVEL_COLOR, toFill.sId);
      assertNull(toFill.sTokenMarkerName);
    } finally {
      LexerTokenMarker.disableNestedSyntaxHighlight(false);
    }
  }

  @Test
  void lexerErrorMarksTheRestOfTheLineInvalid() {
    String line = "<a @b>";
    LexerTokenMarker marker = newMarker(1);
    // No rule matches at '@', so the text from there to the end of the line becomes a single token
    // with id 10, followed by the usual closing token.
    assertEquals(List.of("<a/6/-1/null", " /7/-1/null", "@b>/10/-1/null", "/127/-1/null"),
        describe(marker.markTokensSync(line, 0), line));
  }

  @Test
  void segmentsAndOtherCharSequencesAreMarkedAsStrings() {
    String line = "<p style=\"color:red\">x</p>";
    LexerTokenMarker marker = newMarker(3);
    List<TokenInfo> expected = MarkFile.tokens(marker.markTokensSync(line, 0));
    assertNotNull(marker.getSecondLevelLineTokens(0));
    // A Segment and a StringBuilder holding the same text as the String give an equal token list.
    assertEquals(expected, MarkFile.tokens(marker.markTokensSync(new Segment(line.toCharArray(), 0, line.length()), 1)));
    assertEquals(expected, MarkFile.tokens(marker.markTokensSync(new StringBuilder(line), 2)));
  }
}
