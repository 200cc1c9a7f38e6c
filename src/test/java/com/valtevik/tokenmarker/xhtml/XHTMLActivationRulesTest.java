/*
 * Checks which attribute values the XHTML rules hand to a second-level lexer, and which element
 * and attribute pairs count as escapeable.
 */
package com.valtevik.tokenmarker.xhtml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import example.RuleFeeder;

class XHTMLActivationRulesTest {

  @Test
  void javaScriptInEventAttributeValue() throws Exception {
    // Only the onclick value is reported, as its text inside the quotes, with activation state -1.
    assertEquals(List.of("-1:go()"),
        RuleFeeder.activeParts(new JSAttrActivationRule(), "<h:button onclick=\"go()\" title=\"x\">ok</h:button>"));
  }

  @Test
  void cssInStyleAttributeValue() throws Exception {
    // The style value is reported with state 6, the state in which the example CSS lexer's
    // declaration rules apply.
    assertEquals(List.of("6:color:red"),
        RuleFeeder.activeParts(new CSSInAttributeActivationRule(), "<p style='color:red' title=\"x\">ok</p>"));
  }

  @Test
  void escapeableAttributes() {
    EscapeableAttributesRecognizer recognizer = EscapeableAttributesRecognizer.getInstance();
    assertTrue(recognizer.isSpecialAttribute("input", "value"));
    assertTrue(recognizer.isSpecialAttribute("img", "alt"));
    assertFalse(recognizer.isSpecialAttribute("img", "value"));
    assertFalse(recognizer.isSpecialAttribute("p", "title"));
  }
}
