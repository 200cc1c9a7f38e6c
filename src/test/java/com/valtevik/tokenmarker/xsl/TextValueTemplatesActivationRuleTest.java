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
  void lineFarPastTheArrays() {
    TextValueTemplatesActivationRule rule = new TextValueTemplatesActivationRule();
    rule.setRuleState((byte) 0, 120);
    rule.updateForTests((byte) 0, "{x}");
    assertEquals(ActivationRule.NOT_ACTIVE, rule.getActivationState());
    assertEquals(0, rule.getImbricationStackSize(120));
  }
}
