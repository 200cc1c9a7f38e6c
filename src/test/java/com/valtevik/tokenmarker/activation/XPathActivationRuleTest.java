/*
 * Tests the rule that activates XPath inside stylesheet attribute values, built from the map of
 * stylesheet elements to their XPath attributes. RuleFeeder reports the active parts of the given
 * lines, and the last test runs the whole marker to check which tokens reach the XPath lexer.
 */
package com.valtevik.tokenmarker.activation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valtevik.tokenmarker.AbstractLexer;
import com.valtevik.tokenmarker.LexerTokenMarker;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import example.MarkFile;
import example.RegexLexer;
import example.RuleFeeder;

class XPathActivationRuleTest {

  private static List<String> activeParts(String... lines) throws Exception {
    return RuleFeeder.activeParts(new XPathActivationRule(XPathAttributesUtil.getStylesheetElementsToXPathAttributesMap()), lines);
  }

  @Test
  void activeOnXPathAttributeValues() throws Exception {
    assertEquals(List.of("-1:concat('a', $b)"), activeParts("<xsl:value-of select=\"concat('a', $b)\"/>"));
    assertEquals(List.of("-1:$x", "-1:true()"), activeParts("<xsl:if test='$x' use-when=\"true()\">"));
    // The select value opens on the first line and closes on the second, and each attribute's text
    // is reported as its own part.
    assertEquals(List.of("-1:a", "-1:b"), activeParts("<xsl:for-each-group select=\"a", "\" group-by=\"b\">"));
  }

  @Test
  void activeOnlyInsideAttributeValueTemplatesOfLiteralElements() throws Exception {
    // On a literal element only the expression inside the braces of an attribute value template is
    // active; a plain value is not.
    assertEquals(List.of("-1:$c"), activeParts("<div class=\"{$c}\" id=\"d\">"));
    assertEquals(List.of(), activeParts("<div id=\"d\">"));
  }

  @Test
  void markerHandsXPathToTheSecondaryLexer() {
    LexerTokenMarker marker = new LexerTokenMarker(RegexLexer.xml(), new AbstractLexer[] {RegexLexer.xpath()},
        new ActivationRule[] {new XPathActivationRule(XPathAttributesUtil.getStylesheetElementsToXPathAttributesMap())});
    String line = "<xsl:value-of select=\"concat('a', $b)\"/>";
    marker.insertLines(0, 1);
    marker.markTokensSync(line, 0);
    // Only tokens named for the XPath lexer are kept, so the quotes around the value are absent
    // and the space after the comma is a token of its own.
    assertEquals(List.of("concat", "(", "'a'", ",", " ", "$b", ")"),
        MarkFile.tokens(marker.getSecondLevelLineTokens(0)).stream()
            .filter(token -> "XPath".equals(token.sTokenMarkerName))
            .map(token -> line.substring(token.offsetInLine, token.offsetInLine + token.length))
            .collect(Collectors.toList()));
  }
}
