/*
 * Checks where XSLT text value templates are active as expand-text is set on the stylesheet,
 * templates and literal elements, by feeding the rule the example XML lexer's tokens line by line.
 */
package com.valtevik.tokenmarker.xsl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valtevik.tokenmarker.activation.ActivationRule;

import java.util.List;

import org.junit.jupiter.api.Test;

import example.RuleFeeder;

class TextValueTemplatesActivationRuleTest {

  private static String[] stylesheet(String expandText) {
    return new String[] {
        "<xsl:stylesheet version=\"3.0\" expand-text=\"" + expandText + "\" xmlns:xsl=\"x\">",
        "<xsl:template match=\"/\">",
        "<p>Total: {count(*)} items</p>",
        "<p>plain text</p>",
        "</xsl:template>",
        "</xsl:stylesheet>"};
  }

  @Test
  void activeOnTextWithBracesWhereExpandTextIsYes() throws Exception {
    TextValueTemplatesActivationRule rule = new TextValueTemplatesActivationRule();
    assertEquals(List.of("-1:{count(*)}"), RuleFeeder.activeParts(rule, stylesheet("yes")));
    assertEquals(1, rule.getImbricationStackSize(4));
    assertEquals(0, rule.getImbricationStackSize(5));

    assertEquals(List.of(), RuleFeeder.activeParts(new TextValueTemplatesActivationRule(), stylesheet("no")));
  }

  @Test
  void expandTextInsideARegionOpensANestedRegion() throws Exception {
    // Each region ends with its element, so {c} follows the disabled p and {g} follows the enabled
    // one, while {h} has no setting anywhere.
    assertEquals(List.of("-1:{a}", "-1:{b}", "-1:{c}", "-1:{e}", "-1:{f}"), RuleFeeder.activeParts(new TextValueTemplatesActivationRule(),
        "<xsl:stylesheet version=\"3.0\" xmlns:xsl=\"x\">",
        "<xsl:template match=\"a\" expand-text=\"yes\">",
        "<p>{a}<b/> {b}</p><p xsl:expand-text=\"no\">{no}<i>x</i>{no2}</p>{c}",
        "</xsl:template>",
        "<xsl:template match=\"b\" expand-text=\"no\">",
        "{d}<p xsl:expand-text=\"yes\">{e}<i>x</i>{f}</p>{g}",
        "</xsl:template>",
        "<xsl:template match=\"c\">{h}</xsl:template>",
        "</xsl:stylesheet>"));
  }

  @Test
  void expandTextOfAnEmptyElementEndsWithIt() throws Exception {
    // An empty element's setting ends at its own tag, so {a} stays active, and {top} outside any
    // template is not active.
    assertEquals(List.of("-1:{a}", "-1:{b}", "-1:{c}", "-1:{d}"), RuleFeeder.activeParts(new TextValueTemplatesActivationRule(),
        "<xsl:stylesheet version=\"3.0\" xmlns:xsl=\"x\">",
        "<xsl:template match=\"a\" expand-text=\"yes\">",
        "<xsl:sequence select=\"1\" expand-text=\"no\"/>{a}<p>{b}</p>",
        "</xsl:template>",
        "<xsl:sequence select=\"1\" expand-text=\"yes\"/>{top}",
        "<xsl:template match=\"b\" expand-text=\"yes\"><br /><p>{c}</p>{d}</xsl:template>",
        "</xsl:stylesheet>"));
  }

  @Test
  void lineFarPastTheArrays() {
    TextValueTemplatesActivationRule rule = new TextValueTemplatesActivationRule();
    // A line far past any line fed before, starting in state 0, gives no activation and an empty
    // stack.
    rule.setRuleState((byte) 0, 120);
    rule.updateForTests((byte) 0, "{x}");
    assertEquals(ActivationRule.NOT_ACTIVE, rule.getActivationState());
    assertEquals(0, rule.getImbricationStackSize(120));
  }
}
