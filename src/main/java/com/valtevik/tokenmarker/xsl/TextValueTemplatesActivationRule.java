package com.valtevik.tokenmarker.xsl;

import com.valtevik.tokenmarker.activation.AbstractXMLActivationRule;
import com.valtevik.tokenmarker.activation.ActivationRange;
import com.valtevik.tokenmarker.xml.XMLTokens;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Activation rule for BOX parsing. 
 * XSLT 3 TVT version.
 */
public class TextValueTemplatesActivationRule extends AbstractXMLActivationRule {
  
  /**
   * We're in a stylesheet.
   */
  static final byte S_RECOGNIZED_STYLESHEET = 1;
  /**
   * We're in a stylesheet version attribute.
   */
  static final byte S_RECOGNIZED_STYLESHEET_VERSION = S_RECOGNIZED_STYLESHEET + 1;
  /**
   * We've got the '=' after the version attribute.
   */
  static final byte S_RECOGNIZED_SV_EQ = S_RECOGNIZED_STYLESHEET_VERSION + 1;
  /**
   * We've got 3.0 version.
   */
  static final byte S_30_VERSION = S_RECOGNIZED_SV_EQ + 1;
  /**
   * No 3.0 version.
   */
  static final byte S_NO_30_VERSION = S_30_VERSION + 1;
  /**
   * We're in a stylesheet expand-text attribute.
   */
  static final byte S_30_EXPAND_TEXT = S_NO_30_VERSION + 1;
  /**
   * We've got the '=' after the expand-text attribute.
   */
  static final byte S_30_EXPAND_TEXT_EQ = S_30_EXPAND_TEXT + 1;
  /**
   * The expand-text should be evaluated.
   */
  static final byte S_ACTIVE_EXPAND_TEXT = S_30_EXPAND_TEXT_EQ + 1;
  /**
   * The expand-text should NOT be evaluated.
   */
  static final byte S_INACTIVE_EXPAND_TEXT = S_ACTIVE_EXPAND_TEXT + 1;
  
  /**
   * Extra cells to ensure for the administrated data structures.
   */
  private static final byte EXTRA_CELLS = 20;
  
  /**
   * Imbrication levels.
   */
  private ImbricationLevelStackOverLong[] imbrication = new ImbricationLevelStackOverLong[50];
  
  /**
   * For each line, whether its text ends with a TVT that is still open.
   */
  private boolean[] finishTextWithOpenedTVT = new boolean[50];
  
  /**
   * The line.
   */
  private int line;
  
  /**
   * The last parsed token id.
   */
  private byte lastTokenId = XMLTokens.INVALID;
  
  /**
   * The last parsed token text.
   */
  private String lastOriginalTokenText = "";
  
  /**
   * Whether the next start tag opens a new imbrication level.
   */
  private boolean addNewImbricationState;
  
  /**
   * Each line starts from a clone of the previous line's stack, so that nesting changes made while
   * parsing this line never alter the state stored for earlier lines. Line 0, or a line whose
   * predecessor has no stack, starts from an empty stack.
   */
  @Override
  protected void setLine(int line) {
    this.line = line;
    // The arrays must be grown before indexing with the new line.
    ensureArraysSize();
    if (line > 0) {
      imbrication[line] = (imbrication[line - 1] == null) ? new ImbricationLevelStackOverLong(0L) : (ImbricationLevelStackOverLong) imbrication[line - 1].clone();
    } else {
      imbrication[0] = new ImbricationLevelStackOverLong(0L);
    }
  }

  /**
   * Getter for testing.
   * 
   * @param line The line.
   * 
   * @return The stack size.
   */
  int getImbricationStackSize(int line) {
    return imbrication[line].getStackLen();
  }
  
  /**
   * Ensure line count contained in arrays.
   */
  private void ensureArraysSize() {
    // Both arrays grow together to EXTRA_CELLS past the line, so the same line index stays valid
    // in each of them.
    int len = imbrication.length;
    if (line >= len) {
      int newLen = line + EXTRA_CELLS;
      ImbricationLevelStackOverLong[] newImbrication = new ImbricationLevelStackOverLong[newLen];
      System.arraycopy(imbrication, 0, newImbrication, 0, len);
      imbrication = newImbrication;
      
      boolean[] newFinishTextWithOpenedTVT = new boolean[newLen];
      System.arraycopy(finishTextWithOpenedTVT, 0, newFinishTextWithOpenedTVT, 0, len);
      finishTextWithOpenedTVT = newFinishTextWithOpenedTVT;
    }
  }

  /**
   * Different type of tags.
   */
  private enum TAG_KIND {
    START_TAG_FULL, START_TAG_EMPTY, START_TAG_OPEN,
    START_TAG_END, START_TAG_EMPTY_END,
    END_TAG    
  }
  
  /**
   * @param tag The tag.
   * 
   * @return The tag kind.
   */
  private static TAG_KIND getTagKind(String tag) {
    // Order matters here. The bare ">" and "/>" are checked before the suffix tests, and "/>" is
    // checked before "</". For example "<a/>" gives START_TAG_EMPTY, "</a>" gives END_TAG and
    // "<xsl:stylesheet" gives START_TAG_OPEN.
    TAG_KIND tagKind;
    if (">".equals(tag)) {
      tagKind = TAG_KIND.START_TAG_END;
    } else if ("/>".equals(tag)) {
      tagKind = TAG_KIND.START_TAG_EMPTY_END;
    } else if (tag.endsWith("/>")) {
      tagKind = TAG_KIND.START_TAG_EMPTY;
    } else if (tag.startsWith("</")) {
      tagKind = TAG_KIND.END_TAG;
    } else if (tag.endsWith(">")) {
      tagKind = TAG_KIND.START_TAG_FULL;
    } else {
      tagKind = TAG_KIND.START_TAG_OPEN;
    }
    return tagKind;
  }
  
  /**
   * The open tags.
   */
  private final static Set<String> OPEN_TAGS = Set.of("<stylesheet", "<transform", "<package");
  
  /**
   * Prefixed open tags contain this.
   */
  private final static Set<String> OPEN_TAGS_CONTAINS = Set.of(":stylesheet", ":transform", ":package");
  
  /**
   * Map from quoted string token (as different kinds with ' or ") to quote char.
   */
  private final static Map<Byte, Character> ATTR_VALUE_QUOTED_STR_TOKEN_TO_QUOTE_CHAR = 
      Map.of((byte) 4, '\'', (byte) 3, '\"');
  
  @Override
  public void update(byte tokenId, String originalTokenText, String trimmedTokenText) {
    // These are stored for the later getActivationState and getRanges calls, which read only the
    // last token.
    lastTokenId = tokenId;
    lastOriginalTokenText = originalTokenText;
    ImbricationLevelStackOverLong imbricationStack = imbrication[line];
    
    switch (state) {
      case S_INITIAL: 
        // Tag name token
        if (6 == tokenId) {
          // Only an unclosed start tag counts, because its attributes still have to follow. The
          // name may be unprefixed or carry any prefix, as in "<xsl:stylesheet".
          if (   TAG_KIND.START_TAG_OPEN == getTagKind(trimmedTokenText) 
              && (
                  OPEN_TAGS.contains(trimmedTokenText)
                  || OPEN_TAGS_CONTAINS.stream().anyMatch(trimmedTokenText::contains)
                  )) {
            state = S_RECOGNIZED_STYLESHEET;
          }
        }
        break;
      case S_RECOGNIZED_STYLESHEET: 
        // Quoted values and '=' of other attributes keep the state. Any other token that is not an
        // attribute name ends the root start tag and resets to S_INITIAL.
        switch(tokenId) {
          // Quoted attribute values and '='
          case 3: 
          case 4:
          case 9: 
            // Nothing!
            break;
          // Attribute name token
          case 7:
            if ("version".equals(trimmedTokenText)) {
              state = S_RECOGNIZED_STYLESHEET_VERSION;
            } else if ("expand-text".equals(trimmedTokenText)) {
             state = S_30_EXPAND_TEXT;
            }
            break;
          default:
            // A reset to S_INITIAL means only a later root start tag can start recognition again.
            state = S_INITIAL;
        }
        break;
      case S_RECOGNIZED_STYLESHEET_VERSION: 
        state = (9 == tokenId) ? S_RECOGNIZED_SV_EQ : S_INITIAL;
        break;
      case S_RECOGNIZED_SV_EQ: {
        Character quote = ATTR_VALUE_QUOTED_STR_TOKEN_TO_QUOTE_CHAR.get(tokenId);
        
        if (quote == null) {
          state = S_INITIAL;
        } else {
          // The token text still holds its quotes, so the accepted values are built with the same
          // quote char. Both 3.0 and 4.0 enable TVT handling, for example "'3.0'" or "\"4.0\"".
          Set<String> values = Set.of( quote + "3.0" + quote, quote + "4.0" + quote);
          state = values.contains(trimmedTokenText) ? S_30_VERSION : S_NO_30_VERSION;      
        }
        break;
      }
      case S_30_VERSION: 
        // A prefixed attribute such as "xsl:expand-text" is accepted here as well.
        if (   tokenId == 7
            && ("expand-text".equals(trimmedTokenText) || trimmedTokenText.endsWith(":expand-text"))) {
          state = S_30_EXPAND_TEXT;
        }
        break;
      case S_30_EXPAND_TEXT: 
        state = (9 == tokenId) ? S_30_EXPAND_TEXT_EQ : S_INITIAL;
        break;
      case S_30_EXPAND_TEXT_EQ: {
        Character quote = ATTR_VALUE_QUOTED_STR_TOKEN_TO_QUOTE_CHAR.get(tokenId);
        
        if (quote == null) {
          state = S_INITIAL;
        } else {
          // Any other quoted value, for example "'no'", switches expansion off.
          Set<String> values = Set.of( quote + "true" + quote, quote + "yes" + quote, quote + "1" + quote);
          state = values.contains(trimmedTokenText) ? S_ACTIVE_EXPAND_TEXT : S_INACTIVE_EXPAND_TEXT;
          
          // A new level is needed only when this expand-text value differs from the one currently
          // in effect: inactive inside an enabled top level, or active inside a disabled top level
          // or an empty stack.
          addNewImbricationState = imbricationStack.isEnabled() ? state == S_INACTIVE_EXPAND_TEXT : state == S_ACTIVE_EXPAND_TEXT;
        }
        break;
      }
      case S_ACTIVE_EXPAND_TEXT:
      case S_INACTIVE_EXPAND_TEXT: {
        // An expand-text attribute on an element inside the region is read as in S_30_VERSION.
        if (   tokenId == 7
            && ("expand-text".equals(trimmedTokenText) || trimmedTokenText.endsWith(":expand-text"))) {
          state = S_30_EXPAND_TEXT;
        } else if (tokenId == 6) {
          switch(getTagKind(trimmedTokenText)) {
            case START_TAG_FULL:
            case START_TAG_END: 
              if (addNewImbricationState) {
                // This is done when a component stop and a new state starts
                imbricationStack.addNewImbricationLevel(state == S_ACTIVE_EXPAND_TEXT);
              } else {
                // When no level exists yet, one is created first so that there is a level to
                // deepen.
                if (! imbricationStack.isActive()) {
                  imbricationStack.addNewImbricationLevel(state == S_ACTIVE_EXPAND_TEXT);
                }
                imbricationStack.increaseImbricationLevel();
              }
              addNewImbricationState = false;
              break;
            case START_TAG_EMPTY_END:
              // An empty element holds no text, so its own expand-text ends with its "/>" and the
              // state is put back from the stack, as for END_TAG.
              if (addNewImbricationState) {
                addNewImbricationState = false;
                if (imbricationStack.isActive()) {
                  state = imbricationStack.isEnabled() ? S_ACTIVE_EXPAND_TEXT : S_INACTIVE_EXPAND_TEXT;
                } else {
                  state = S_30_VERSION;
                }
              }
              break;
            case END_TAG: 
              // Leaving an element unwinds one nesting step. When the stack becomes inactive, the
              // state falls back to S_30_VERSION to wait for the next expand-text attribute.
              if (imbricationStack.isActive()) {
                imbricationStack.decreaseImbricationLevel();
              }
              if (imbricationStack.isActive()) {
                state = imbricationStack.isEnabled() ? S_ACTIVE_EXPAND_TEXT : S_INACTIVE_EXPAND_TEXT;
              } else {
                state = S_30_VERSION;
              }
              break;
            default:
              // Do nothing
          }
        }
        break;
      } default:
        // Do nothing.
    }
  }

  @Override
  public int getActivationState() {
    int activationState;
    // Activation (ACTIVE) requires active expansion, a token with id 0 or 11, and either a brace in
    // the text or a TVT left open by the previous line. Every other case yields NOT_ACTIVE.
    if (     (state == S_ACTIVE_EXPAND_TEXT)
          && (lastTokenId == 0 || lastTokenId == 11 ) 
          && (   getIndexOf(lastOriginalTokenText, '{', 0) != -1 
              || getIndexOf(lastOriginalTokenText, '}', 0) != -1
              || (line > 0 && finishTextWithOpenedTVT[line - 1]))) {
      activationState = ACTIVE;
    } else {
      activationState = NOT_ACTIVE;
    }
    return activationState;
  }
  
  /**
   * The logger.
   */
  private static final Logger logger = LogManager.getLogger(TextValueTemplatesActivationRule.class.getName());
  
  /**
   * Is the token text doubled?<br>
   * For '{{' and '}}', although inline text activation should begin at first '{' ({...}{{...}}),
   * it would be too much trouble to take care of such a such situation.
   * 
   * @param tokenText The token text.
   * @param ch The char to double.
   * @param pos The index of the char to double.
   * 
   * @return <code>true</code> if the char at the next position is the same char.
   */
  private static boolean isDoubled(String tokenText, char ch, int pos) {
    try {
      // The length test already keeps charAt in range, so the catch is only a fallback that
      // reports false.
      return pos + 1 < tokenText.length() && tokenText.charAt(pos + 1) == ch;
    } catch(StringIndexOutOfBoundsException e) {
      logger.debug(e::getMessage);
      logger.debug(() -> "|" + tokenText + "| - Pos: " + pos + " - Len: " + tokenText.length());
      
      return false;
    }
  }

  /**
   * Index of the char, skipping doubled occurrences of it.
   */
  static int getIndexOf(String tokenText, char ch, int from) {
    // Doubled braces are escapes and are skipped in pairs. For "a{{b{c" and '{', the pair at 1 is
    // skipped and the result is 4. A result of -1 means no single brace was found.
    int pos = tokenText.indexOf(ch, from);
    while (pos != -1 && isDoubled(tokenText, ch, pos)) {
      pos = pos + 2;
      // pos may equal the length after skipping a trailing pair. indexOf then returns -1, so only
      // a pos past the end needs the explicit -1.
      if (pos <= tokenText.length()) {
        pos = tokenText.indexOf(ch, pos);
      } else {
        pos = -1;
      }
    } 
    
    return pos;
  }      
  
  @Override
  public ActivationRange[] getRanges() {
    int start = getIndexOf(lastOriginalTokenText, '{', 0);
    int end = getIndexOf(lastOriginalTokenText, '}', 0);
    
    // The flag is recomputed for this line and is set only when the last range runs to the end of
    // the text.
    finishTextWithOpenedTVT[line] = false;
    
    // A '}' before any '{' closes a TVT started earlier, so the first range starts at 0.
    if (start > end && end != -1) {
      // At least one operator for openning and closing is needed to have expressions 
      // Problem is without open operator before a close operator: '} text {' -> '<op} #text# <op{>'
      start = 0;
    }
    
    boolean possibleOpenTVT = (line > 0 && finishTextWithOpenedTVT[line - 1]);
    List<ActivationRange> ranges = new ArrayList<>();
    // No range is produced when the text has no single brace and no TVT is carried over from the
    // previous line. In that case the method returns null instead of an empty array.
    if (start != -1 || end != -1 || possibleOpenTVT) {
      // The ranges are half-open and include both braces. For "x {a} y {b" they are [2,5) and
      // [8,10), and the flag is set because the second range is unclosed.
      do {
        if (start == -1) {
          start = 0;
        }
        
        if (end == -1) {
          end = lastOriginalTokenText.length();
          finishTextWithOpenedTVT[line] = true;
        } else {
          end += 1;
        }
        
        ranges.add(new ActivationRange(start, end));
        
        start = getIndexOf(lastOriginalTokenText, '{', end);
        if (start != -1) {
          end = getIndexOf(lastOriginalTokenText, '}', start);
        }
     } while (start != -1);
    }
    
    return ranges.isEmpty() ? null : ranges.toArray(new ActivationRange[0]);
  }
  
  /**
   * The mapping from state to string.
   */
  private static final Map<Byte, String> STATE_TO_STRING_MAP = Map.of(
      S_RECOGNIZED_STYLESHEET, "S_RECOGNIZED_STYLESHEET",
      S_RECOGNIZED_STYLESHEET_VERSION, "S_RECOGNIZED_STYLESHEET_VERSION",
      S_RECOGNIZED_SV_EQ, "S_RECOGNIZED_SV_EQ", 
      S_30_VERSION, "S_30_VERSION",
      S_NO_30_VERSION, "S_NO_30_VERSION",
      S_30_EXPAND_TEXT, "S_30_EXPAND_TEXT",
      S_30_EXPAND_TEXT_EQ, "S_30_EXPAND_TEXT_EQ",
      S_ACTIVE_EXPAND_TEXT, "S_ACTIVE_EXPAND_TEXT",
      S_INACTIVE_EXPAND_TEXT, "S_INACTIVE_EXPAND_TEXT"
      );
  
  /**
   * Convert state to its name.
   * 
   * @param state The state.
   * 
   * @return The state in sting format.
   */
  static String state2String(byte state) {
    // Unmapped values, including the initial 0, are reported as S_INITIAL.
    String stateStr = STATE_TO_STRING_MAP.get(state);
    if (stateStr == null) {
      stateStr = "S_INITIAL";
    }
    
    return stateStr;
  }
  
}
