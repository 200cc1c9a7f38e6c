package example;

import com.valtevik.tokenmarker.AbstractLexer;
import com.valtevik.tokenmarker.LexerTokenMarker;
import com.valtevik.tokenmarker.activation.ActivationRule;
import com.valtevik.tokenmarker.xhtml.CSSInAttributeActivationRule;
import com.valtevik.tokenmarker.xhtml.JSAttrActivationRule;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import ro.dalvetec.syntaxhighlight.marker.LineInfoTokens;
import ro.dalvetec.syntaxhighlight.marker.TokenInfo;

/**
 * Marks an XHTML file on two levels, CSS in style attributes and JavaScript in event attributes,
 * and prints the tokens of each line.
 */
public final class MarkFile {

  private MarkFile() {
  }

  /**
   * @param args The file to mark.
   */
  public static void main(String[] args) {
    // Exactly one argument, the file, is accepted.
    if (args.length != 1) {
      System.err.println("Usage: MarkFile <file>");
      return;
    }
    List<String> lines;
    try {
      lines = Files.readAllLines(Path.of(args[0]));
    } catch (IOException | InvalidPathException e) {
      System.err.println("Cannot read " + args[0] + ": " + e);
      return;
    }
    // The second-level lexers and the activation rules pair by index: the CSS rule with css() and
    // the JavaScript rule with javaScript().
    LexerTokenMarker marker = new LexerTokenMarker(
        RegexLexer.xml(),
        new AbstractLexer[] {RegexLexer.css(), RegexLexer.javaScript()},
        new ActivationRule[] {new CSSInAttributeActivationRule(), new JSAttrActivationRule()});
    // Every line is registered before any is marked.
    marker.insertLines(0, lines.size());
    // Lines are marked in order, since each one starts in the lexical state the previous one left.
    for (int i = 0; i < lines.size(); i++) {
      String line = lines.get(i);
      LineInfoTokens firstLevel = marker.markTokensSync(line, i);
      System.out.println("Line " + i + ": " + line);
      print("  first level", firstLevel, line);
      LineInfoTokens secondLevel = marker.getSecondLevelLineTokens(i);
      // This compares references. The second level prints only when it is a different object, so a
      // line without embedded code prints once.
      if (secondLevel != firstLevel) {
        print("  second level", secondLevel, line);
      }
    }
  }

  /**
   * Prints the tokens of a line with the text each covers.
   */
  private static void print(String title, LineInfoTokens lineTokens, String line) {
    System.out.println(title + ":");
    for (TokenInfo token : tokens(lineTokens)) {
      System.out.println("    " + token + " '" + line.substring(token.offsetInLine, token.offsetInLine + token.length) + "'");
    }
  }

  /**
   * @param lineTokens The cached tokens of a line.
   * @return The tokens, in order.
   */
  public static List<TokenInfo> tokens(LineInfoTokens lineTokens) {
    List<TokenInfo> tokens = new ArrayList<>();
    for (int i = 0; i < lineTokens.getSize(); i++) {
      tokens.add(lineTokens.getTokenInfo(i, null));
    }
    return tokens;
  }
}
