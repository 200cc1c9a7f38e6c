package example;

import com.valtevik.tokenmarker.LexerException;
import com.valtevik.tokenmarker.Symbol;
import com.valtevik.tokenmarker.activation.AbstractActivationRule;
import com.valtevik.tokenmarker.activation.ActivationRange;
import com.valtevik.tokenmarker.activation.ActivationRule;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Feeds an activation rule the tokens of the XML example lexer, line by line, as the marker does.
 */
public final class RuleFeeder {

  private RuleFeeder() {
  }

  /**
   * @param rule The rule.
   * @param lines The lines of the document.
   * @return For each token on which the rule is active, its activation state and the text of
   * each of its ranges (the whole token when it has none), as "state:text".
   */
  public static List<String> activeParts(AbstractActivationRule rule, String... lines) throws IOException, LexerException {
    RegexLexer lexer = RegexLexer.xml();
    // One lexical state serves the whole document, so a comment or value left open carries on to
    // the next line.
    lexer.setLexicalState(lexer.createLexicalState());
    List<String> parts = new ArrayList<>();
    for (int i = 0; i < lines.length; i++) {
      // The rule keeps its state and is told the index of the current line.
      rule.setRuleState(rule.getRuleState(), i);
      lexer.reset(new StringReader(lines[i]));
      int offset = 0;
      for (Symbol symbol = lexer.yylex(); symbol != null; symbol = lexer.yylex()) {
        // A symbol gives only a length, so offset tracks where each token starts in the line.
        String text = lines[i].substring(offset, offset + symbol.getLength());
        offset += symbol.getLength();
        rule.updateForTests(symbol.getTokenId(), text);
        int activationState = rule.getActivationState();
        if (activationState != ActivationRule.NOT_ACTIVE) {
          ActivationRange[] ranges = rule.getRanges();
          // Null ranges mean the whole token is active.
          if (ranges == null) {
            parts.add(activationState + ":" + text);
          } else {
            for (ActivationRange range : ranges) {
              // Range indexes are relative to the token text, not the line.
              parts.add(activationState + ":" + text.substring(range.beginIndex, range.endIndex));
            }
          }
        }
      }
    }
    return parts;
  }
}
