package example;

import com.valtevik.tokenmarker.AbstractLexer;
import com.valtevik.tokenmarker.LexerException;
import com.valtevik.tokenmarker.LexicalState;
import com.valtevik.tokenmarker.LexicalStateOverLong;
import com.valtevik.tokenmarker.Symbol;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A lexer of the kind a caller of the library hands in, driven by regular-expression rules for
 * each lexical state. The state number is kept in the bits of a {@link LexicalStateOverLong}, so
 * that it is carried from one line to the next.
 */
public class RegexLexer extends AbstractLexer {

  /**
   * A rule: the text it matches, the id of the token and the state to enter, -1 to stay.
   */
  private record Rule(Pattern pattern, byte tokenId, int nextState) {
  }

  /**
   * The name of the lexer.
   */
  private final String name;
  /**
   * The rules of each state, tried in order.
   */
  private final Map<Integer, List<Rule>> rules = new HashMap<>();
  /**
   * The text of the current line, read on the first call of {@link #yylex()}.
   */
  private String text;
  /**
   * The index of the next character to lex.
   */
  private int position;

  /**
   * Constructor.
   * 
   * @param name The name of the lexer.
   */
  public RegexLexer(String name) {
    this.name = name;
  }

  /**
   * Adds a rule.
   * 
   * @param state The state in which the rule applies.
   * @param regex The text the rule matches.
   * @param tokenId The id of the token.
   * @param nextState The state to enter after the token, -1 to stay.
   * @return This lexer.
   */
  public RegexLexer rule(int state, String regex, int tokenId, int nextState) {
    // Rules are tried in the order added, so an earlier rule wins. The token id is cast to byte,
    // so ids above 127 wrap.
    rules.computeIfAbsent(state, s -> new ArrayList<>()).add(new Rule(Pattern.compile(regex), (byte) tokenId, nextState));
    return this;
  }

  /**
   * The XML lexer: tags 6, attribute names and the white space of a tag 7, '=' 9, attribute values
   * 3 (double-quoted) and 4 (single-quoted), text 0 and comments 1. Comments and double-quoted values
   * may span lines.
   * 
   * @return A new XML lexer.
   */
  public static RegexLexer xml() {
    // Order matters here. The closed comment must come before "<!--.*", which would also match it
    // and enter state 2. An unclosed double-quoted value runs to the line end and enters state 3
    // before the general value rule can take it. Single-quoted values stay in state 1, so they
    // never span lines.
    return new RegexLexer("XML")
        .rule(0, "<!--.*?-->", 1, -1)
        .rule(0, "<!--.*", 1, 2)
        .rule(0, "</[^>]*>", 6, -1)
        .rule(0, "<[?!]?[\\w:.-]+", 6, 1)
        .rule(0, "[^<]+", 0, -1)
        .rule(1, "[/?]?>", 6, 0)
        .rule(1, "\\s+", 7, -1)
        .rule(1, "[\\w:.-]+", 7, -1)
        .rule(1, "=", 9, -1)
        .rule(1, "\"[^\"]*$", 3, 3)
        .rule(1, "\"[^\"]*\"?", 3, -1)
        .rule(1, "'[^']*'?", 4, -1)
        .rule(2, ".*?-->", 1, 0)
        .rule(2, ".+", 1, -1)
        .rule(3, "[^\"]*\"", 3, 1)
        .rule(3, ".+", 3, -1);
  }

  /**
   * The CSS lexer. State 6 is inside declarations: property 3, ':' and ';' 2, value 4.
   * 
   * @return A new CSS lexer.
   */
  public static RegexLexer css() {
    // There are no rules for state 0, so this lexer must start in state 6, or its first token
    // throws.
    return new RegexLexer("CSS")
        .rule(6, "\\s+", 0, -1)
        .rule(6, "[\\w-]+", 3, -1)
        .rule(6, ":", 2, 7)
        .rule(7, ";", 2, 6)
        .rule(7, "[^;]+", 4, -1);
  }

  /**
   * @return A new JavaScript lexer.
   */
  public static RegexLexer javaScript() {
    return expressionLexer("JavaScript", "[A-Za-z_$][\\w$]*");
  }

  /**
   * @return A new XPath lexer, whose names include variables ($name) and prefixes.
   */
  public static RegexLexer xpath() {
    return expressionLexer("XPath", "\\$?[A-Za-z_][\\w.:-]*");
  }

  /**
   * An expression lexer: white space 0, names 1, numbers 2, strings 3, punctuation 4.
   * 
   * @param name The name of the lexer.
   * @param nameRegex The names of the language.
   * @return A new lexer.
   */
  private static RegexLexer expressionLexer(String name, String nameRegex) {
    // An unclosed quote fits neither the string rule nor the punctuation rule, so it throws.
    return new RegexLexer(name)
        .rule(0, "\\s+", 0, -1)
        .rule(0, nameRegex, 1, -1)
        .rule(0, "\\d+(\\.\\d+)?", 2, -1)
        .rule(0, "\"[^\"]*\"|'[^']*'", 3, -1)
        .rule(0, "[^\\w\\s\"']", 4, -1);
  }

  @Override
  public void reset(Reader reader) {
    super.reset(reader);
    // Clearing the text makes the next yylex read the new reader from its start.
    text = null;
    position = 0;
  }

  @Override
  public Symbol yylex() throws IOException, LexerException {
    // The whole line is read once, on the first call.
    if (text == null) {
      StringWriter writer = new StringWriter();
      reader.transferTo(writer);
      text = writer.toString();
    }
    if (position >= text.length()) {
      return null;
    }
    int state = (int) ((LexicalStateOverLong) getLexicalState()).bits;
    for (Rule rule : rules.getOrDefault(state, List.of())) {
      // lookingAt anchors the match at position, and with the region's default anchoring bounds, $
      // matches at the line end.
      Matcher matcher = rule.pattern().matcher(text).region(position, text.length());
      // Empty matches are rejected, so every token advances position. A rule that matches nothing
      // here is passed over rather than returned again and again.
      if (matcher.lookingAt() && matcher.end() > position) {
        int length = matcher.end() - position;
        position = matcher.end();
        if (rule.nextState() >= 0) {
          yybegin(rule.nextState());
        }
        return new Symbol(rule.tokenId(), length);
      }
    }
    // This is also reached for a state with no rules at all.
    throw new LexerException(name + ": no rule of state " + state + " matches at " + position);
  }

  @Override
  public void yybegin(int newState) {
    ((LexicalStateOverLong) getLexicalState()).bits = newState;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public LexicalState createLexicalState() {
    return new LexicalStateOverLong();
  }
}
