/*
 * Tests activation rules by feeding them tokens and recording, token by token, whether each rule
 * is active. The activity helper turns the state after each token into one character, so the
 * expected strings line up with the token list.
 */
package com.valtevik.tokenmarker.activation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import example.RuleFeeder;

class ActivationRulesTest {

  /**
   * Feeds the rule the tokens, given as id and text pairs.
   * 
   * @return For each token, A if the rule is active on it, - if not.
   */
  private static String activity(AbstractActivationRule rule, Object... tokens) {
    StringBuilder activity = new StringBuilder();
    for (int i = 0; i < tokens.length; i += 2) {
      // Ids are passed as int literals and narrowed to byte; the arguments must come in id and
      // text pairs.
      rule.updateForTests(((Integer) tokens[i]).byteValue(), (String) tokens[i + 1]);
      activity.append(rule.getActivationState() == ActivationRule.NOT_ACTIVE ? '-' : 'A');
    }
    return activity.toString();
  }

  @Test
  void attributeBasedActiveAfterTheElementWithTheAttributeValue() throws Exception {
    AttributeBasedActivationRule rule = new AttributeBasedActivationRule(
        "?xml", new String[] {"VERSION"}, new String[] {"1.0"});
    // The attribute is named in upper case while the input has it in lower case; only the text
    // after the element whose version is 1.0 is reported.
    assertEquals(List.of("-1:{{a}}"), RuleFeeder.activeParts(rule,
        "<?xml version='1.0' >{{a}}<x>", "<?xml version='1.1' >{{b}}"));
  }

  @Test
  void sequenceWithAnyPartPreservingTokensAndInactivation() {
    SequenceActivationRule rule = new SequenceActivationRule(
        new SequenceActivationRule.SequencePart[] {
            new SequenceActivationRule.SequencePart((byte) 6, "<x"),
            new SequenceActivationRule.SequencePart(),
            new SequenceActivationRule.SequencePart((byte) 6, ">")},
        new byte[] {0},
        new SequenceActivationRule.SequencePart((byte) 1));
    // The middle part matches any token ("a"); the rule turns on at the closing '>', stays on
    // through tokens with id 0, turns off at the id 1 comment, and turns off again at "</x>",
    // whose id is not in the preserving list.
    assertEquals("--AA---AA-", activity(rule,
        6, "<x", 7, "a", 6, ">", 0, "t", 1, "<!-- -->", 0, "t", 6, "<x", 6, ">", 0, "u", 6, "</x>"));
  }

  @Test
  void singleTokenMatchesPrefixAndStaysWhileIdRepeats() {
    SingleTokenActivationRule rule = new SingleTokenActivationRule(3, "\"{{");
    // The first token starts with the prefix, the next one keeps the same id and stays active, the
    // id 0 token ends the run, and a later id 3 token without the prefix stays inactive.
    assertEquals("AA--", activity(rule, 3, "\"{{a", 3, "b}}\"", 0, "x", 3, "\"plain\""));
  }
}
