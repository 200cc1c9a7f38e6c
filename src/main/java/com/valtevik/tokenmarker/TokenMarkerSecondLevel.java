/*
 * Runs a second lexing pass over first-level symbols that activation rules flag, and keeps
 * per-line lists of the resulting tokens. Before a line is lexed, updateRulesAndLexersStates
 * restores each rule's state saved for the previous line and primes the paired lexer. Next,
 * tokenize is called for each first-level symbol: it feeds the symbol to every rule and, for an
 * active rule, re-lexes the symbol or its ranges and hands the pieces to the main marker.
 * Afterwards, saveRulesRecognitionState stores rule states for the next line. Separately, addToken
 * builds a linked token list that markTokensSync copies into lineInfo, and insertLines,
 * deleteLines and ensureCapacity keep that array aligned with document lines.
 */
package com.valtevik.tokenmarker;

import com.valtevik.tokenmarker.activation.ActivationRange;
import com.valtevik.tokenmarker.activation.ActivationRule;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Supplier;

import ro.dalvetec.syntaxhighlight.marker.LineInfoTokens;
import ro.dalvetec.syntaxhighlight.marker.Token;
import ro.dalvetec.syntaxhighlight.marker.Tokens;

class TokenMarkerSecondLevel {
  
  /** 
   * Logger for this class.
   */
  private static final Logger LOGGER = LogManager.getLogger(TokenMarkerSecondLevel.class.getName());
  /**
   * Paired with rules by index: rule i selects lexers[i]; when either array is null the
   * second-level steps are skipped.
   */
  private final AbstractLexer[] lexers;
  private final ActivationRule[] rules; 
  /**
   * Head of the current line's token list; lastToken is the append cursor, and nodes after it are
   * overwritten rather than reallocated.
   */
  private Token firstToken;
  private int tokensCount;
  /**
   * Set once any token on the line carries a second-level lexer name; markTokensSync stores the
   * line only when it is set.
   */
  private boolean secondLevelActive; 
  private Token lastToken;
  /**
   * Start offset for the next token; addToken advances it by each token's length.
   */
  private int offsetInLine;
  /**
   * One entry per document line, null where the line had no second-level tokens; the whole array
   * is null when there are no lexers.
   */
  private LineInfoTokens[] lineInfo;


  TokenMarkerSecondLevel(AbstractLexer[] lexers, ActivationRule[] rules) {
    this.lexers = lexers;
    this.rules = rules;
  }
  
  int getRulesCount() {
    return rules == null ? 0 : rules.length;
  }
  

  interface LexicalStateSecondaryInfoProvider {
    byte getRuleState(int lineIndex, int ruleIndex);
    void setRuleState(int lineIndex, int ruleIndex, byte ruleState);
    LexicalState getSecondaryLexicalState(int lineIndex);
  }
  
  /**
   * Prepares and returns the lexer to be used.
   * @param lineIndex The line number.
   * @return The lexer or <code>null</code> if we do not use level 2 tokenization.
   */
  AbstractLexer updateRulesAndLexersStates(int lineIndex, LexicalStateSecondaryInfoProvider secInfoProvider) {
    // When several rules are active, the lexer with the highest index is returned, since later
    // iterations overwrite this variable.
    AbstractLexer activeLexer = null;
    if(lexers != null) {
      for (int i = 0; i < lexers.length; i++) {
        // Restore the state of rule i as it was saved on the previous line.
        rules[i].setRuleState(secInfoProvider.getRuleState(lineIndex - 1, i), lineIndex);

        // For lineIndex 0 the provider is asked about line -1, so it must answer for that index.
        int activationState = rules[i].getActivationState();
        if(activationState != ActivationRule.NOT_ACTIVE) {
          // We get the state of the lexer in line previous to index.
          lexers[i].setLexicalState(secInfoProvider.getSecondaryLexicalState(lineIndex - 1));
          activeLexer = lexers[i];
        } else {
          // Lexers of inactive rules get a fresh state so they do not carry over context from an
          // earlier line.
          lexers[i].setLexicalState(lexers[i].createLexicalState());
        }
      }
    }
    return activeLexer;
  }

  static final class SecondLevelTokenizationStateInfo {
    boolean slToken;
    AbstractLexer activeLexer;
  }
  
  /**
   * Tokenize
   * @param line The text to be tokenized.
   * @param lineIndex The line index in document.
   * @param offset The offset where to start.
   * @param symbol The symbol resulted from lexer tokenization.
   * @param tokenizationInfo Out: whether now we are inside a level 2 token and the active lexer.
   * @param mainTM The main token marker receiving the tokens.
   * @throws IOException
   */
  void tokenize(
      CharSequence line, 
      int lineIndex, 
      int offset, 
      Symbol symbol, 
      SecondLevelTokenizationStateInfo tokenizationInfo,
      ITwoLevelsTokenMarker mainTM) throws IOException {

    // Cleared first so the caller sees false when rules is null or no rule is active.
    tokenizationInfo.slToken = false;
    if(rules != null) {
      // Rules get both the raw and the trimmed text; the trimmed form is what most of them match
      // against.
      String tokenText = line.subSequence(offset, offset + symbol.getLength()).toString();
      String trimmedTokenText = tokenText.trim(); 
      if(!tokenText.isEmpty()) {
        // Every rule sees every symbol so its state keeps advancing, but only the first active
        // rule (lowest index) re-lexes the symbol; later active rules are updated and otherwise
        // ignored.
        for (int i = 0; i < rules.length; i++) {
          rules[i].update(symbol.getTokenId(), tokenText, trimmedTokenText);
          if(rules[i].getActivationState() != ActivationRule.NOT_ACTIVE) {
            // Process parts inline
            if(!tokenizationInfo.slToken) {
              tokenizationInfo.slToken = true;
              tokenizationInfo.activeLexer = lexers[i];
              parseSecondLevelTokenRegions(rules[i], symbol, tokenText, tokenizationInfo.activeLexer, mainTM);
            }
          }
        }
      } else {
        // A zero-length symbol updates no rule and adds no token here.
        LOGGER.error("On line {} found zero length token. Line content: |{}|", lineIndex, line);
        LOGGER.error("Symbol {} found at offset: {}", new Supplier[]{symbol::getTokenId, () -> offset});
      }
      LOGGER.debug("Adding token {}", tokenText);
    }
  }

  /**
   * Tokenize regions of the symbol. Eg. in XML is one of 3 regions:
   * <ul>
   *  <li>before &lt;xsl:apply-templates select=".|@*|node()"/&gt;</li>
   *  <li>inline &lt;xsl:apply-templates select=".|@*|node()"/&gt;</li>
   *  <li>after &lt;xsl:apply-templates select=".|@*|node()"/&gt;</li>
   * </ul>
   * 
   * @param rule The rule.
   * @param symbol The symbol being processed.
   * @param tokenText The symbol text.
   * @param activeLexer The active lexer.
   */
  private static void parseSecondLevelTokenRegions(
      ActivationRule rule, 
      Symbol symbol, 
      String tokenText,
      AbstractLexer activeLexer, 
      ITwoLevelsTokenMarker mainTM) throws IOException {

    // Captured once, so every range restarts its lexer from the same rule state.
    int ruleState = rule.getActivationState();
    ActivationRange[] ranges = rule.getRanges();
    if(ranges != null) {
      int lastEndIndex = 0;
      // Re-lex the token extracting tokens. 
      for(int r = 0; r < ranges.length; r++) {
        int beginIndex = ranges[r].beginIndex;
        int endIndex = ranges[r].endIndex;
        
        // Gaps between ranges are emitted as plain tokens with NO_TOKEN; e.g. length 20 with
        // ranges [3,8) and [12,15) yields gap 3, lexed 5, gap 4, lexed 3, then a final gap of 5,
        // which sums to 20.
        int reminder = beginIndex - lastEndIndex;
        if(reminder > 0) {
          LOGGER.debug("Adding reminder '{}'", new Supplier[]{() -> tokenText.substring(0, beginIndex)});
          mainTM.addToken(reminder, symbol.getTokenId(), LexerTokenMarker.NO_TOKEN, null, LexerTokenMarker.ON_SECOND_LEVEL);
        }
        
        String tokenPart = tokenText.substring(beginIndex, endIndex);

        updateLexerState(activeLexer, rule, ruleState);
        markSecondaryTokens(activeLexer, tokenPart, symbol.getTokenId(), mainTM);
        
        lastEndIndex = endIndex;
      }

      int reminder = tokenText.length() - lastEndIndex;
      if(reminder > 0) {
        LOGGER.debug("Adding last reminder {}", tokenText);
        mainTM.addToken(reminder, symbol.getTokenId(), LexerTokenMarker.NO_TOKEN, null, LexerTokenMarker.ON_SECOND_LEVEL);
      }
    } else {
      updateLexerState(activeLexer, rule, ruleState);
      markSecondaryTokens(activeLexer, tokenText, symbol.getTokenId(), mainTM);
    }
  }

  /**
   * ACTIVE (-1) leaves the lexer in the state restored from the previous line; any other active
   * value is a lexer state passed to yybegin.
   */
  private static void updateLexerState(AbstractLexer activeLexer, ActivationRule rule, int ruleState) {
    if(rule.useSavedLexicalState()) {
      // Set the lexer state on the recorded rule state.
      if(ruleState != ActivationRule.ACTIVE) {
        activeLexer.yybegin(ruleState);
      }
    } else {
      // Simply put the lexer into initial state.
      activeLexer.yybegin(ActivationRule.YYINITIAL);
    }
  }

  void resetLexersToInitialLexicalState() {
    if(lexers != null) {
      for (int i = 0; i < lexers.length; i++) {
        lexers[i].setLexicalState(lexers[i].createLexicalState());
      }
    }
  }

  /**
   * Call after a line is fully tokenized so the next line's updateRulesAndLexersStates resumes
   * from these states.
   */
  void saveRulesRecognitionState(int lineIndex, LexicalStateSecondaryInfoProvider secInfoProvider) {
    if(rules != null) {
      for (int i = 0; i < rules.length; i++) {
        final int ii = i;
        LOGGER.debug(() -> "--- Rule State " + ii + " => " + rules[ii].getRuleState());
        secInfoProvider.setRuleState(lineIndex, i, rules[i].getRuleState());
      }
    }
  }

  private static void markSecondaryTokens(
      AbstractLexer lexer, 
      String text, 
      byte primaryTokenId, 
      ITwoLevelsTokenMarker mainTM) throws IOException {
    LOGGER.debug("Mark secondary tokens: '{}' - {}", text, primaryTokenId);
    // The state is cloned before reset and set again afterwards, so lexing of the new text resumes
    // from the state chosen by updateLexerState.
    LexicalState ls = lexer.getLexicalState().clone();

    lexer.reset(new StringReader(text));
    lexer.setLexicalState(ls);
    
    int soffset = 0;
    int textLen = text.length();
    try {
      Symbol ssymbol = lexer.yylex();
      // Stops at the end of the text, on a null symbol, or on a zero-length symbol, which would
      // otherwise loop forever without advancing soffset.
      while(ssymbol != null && soffset < textLen) {
        int soffsetLog = soffset;
        Symbol ssymbolLog = ssymbol;
        LOGGER.debug("Adding SL Token: '{}'",
            new Supplier[]{() -> text.substring(soffsetLog, soffsetLog + ssymbolLog.getLength())});
        if(ssymbol.getLength() == 0) {
          break;
        }
        soffset += ssymbol.getLength();
        mainTM.addToken(ssymbol.getLength(), primaryTokenId, ssymbol.getTokenId(), lexer.getName(), LexerTokenMarker.ON_SECOND_LEVEL);
         
        ssymbol = lexer.yylex();
      }
    } catch(LexerException e) {
      // The rest of the text is marked as a single unusual token.
      mainTM.addToken(textLen - soffset, primaryTokenId, Tokens.INVALID, lexer.getName(), LexerTokenMarker.ON_SECOND_LEVEL);
    }
  }


  /**
   * Appends a token at offsetInLine, reusing list nodes after lastToken when present instead of
   * allocating new ones.
   */
  void addToken(int length, byte id, byte sId, String sTokenMarkerName) {
    boolean updateLastToken = false;
    if(firstToken == null) {
      firstToken = new Token(offsetInLine, length, id, sId, sTokenMarkerName);
      lastToken = firstToken;
    } else if(lastToken == null) {
      lastToken = firstToken;
      updateLastToken = true;
    } else if(lastToken.next == null) {
      lastToken.next = new Token(offsetInLine, length, id, sId, sTokenMarkerName);
      lastToken = lastToken.next;
    } else {
      lastToken = lastToken.next;
      updateLastToken = true;
    }
    
    if(updateLastToken) {
      lastToken.offsetInLine = offsetInLine;
      lastToken.length = length;
      lastToken.id = id;
      lastToken.sId = sId;
      lastToken.sTokenMarkerName = sTokenMarkerName;
    }
    
    tokensCount++;
    secondLevelActive = secondLevelActive || sTokenMarkerName != null;
    offsetInLine += length;
  }


  /**
   * The array keeps its length, and the last len slots keep their old references.
   */
  void deleteLines(int index, int len) {
    if(lineInfo != null) {
      // Shifts the entries after the deleted block left by len.
      System.arraycopy(
          lineInfo, index + len, lineInfo, 
          index, lineInfo.length - index - len);
    }
  }
  
  /**
   * With onlyIfLexers the array is replaced by an empty one of the given size; otherwise it grows
   * and keeps old entries, which requires size to be at least the current length.
   */
  void ensureCapacity(int size, boolean onlyIfLexers) {
    if(onlyIfLexers) {
      if(lexers != null && lexers.length > 0) {
        lineInfo = new LineInfoTokens[size];
      }
    } else if(size > 0 && lineInfo != null) {
      LineInfoTokens[] lineInfoN = new LineInfoTokens[size];
      System.arraycopy(lineInfo, 0, lineInfoN, 0, lineInfo.length);
      lineInfo = lineInfoN;
    }
  }
  
  final LineInfoTokens getLineTokens(int lineIndex) {
    // Indexes past the array's end yield null, as for lines without second-level tokens.
    return lineInfo != null && lineInfo.length > lineIndex ?
        lineInfo[lineIndex] : null;
  }

  /**
   * Shifts entries right; with index 2, 3 lines and length 10, entries 2..6 move to 5..9, old
   * entries 7..9 drop off, and slots 2..4 become null.
   */
  void insertLines(int index, int numberOfLines) {
    if(lineInfo != null) {
      int len = index + numberOfLines;
      System.arraycopy(
          lineInfo, index, lineInfo, 
          len, lineInfo.length - len);
      for (int i = 0; i < numberOfLines; i++) {
        lineInfo[i + index] = null;
      }
    }
  }
  
  /**
   * Must run before each line's addToken calls so offsets start at 0 and secondLevelActive
   * reflects only that line.
   */
  void resetAndStuff() {
    offsetInLine = 0;
    firstToken = null;
    lastToken = null;
    tokensCount = 0;
    secondLevelActive = false;
  }
  
  /**
   * The supplied lit is stored only when the slot is empty; an existing entry is reinitialized
   * from the token list.
   */
  final void markTokensSync(int lineIndex, LineInfoTokens lit) {
    if(secondLevelActive) {
      if(lineInfo[lineIndex] == null) {
        lineInfo[lineIndex] = lit;
      }
      lineInfo[lineIndex].initFromToken(tokensCount, firstToken);
    } else if(lineInfo != null) {
      lineInfo[lineIndex] = null;
    }
  }

  void resetLineCache() {
    // Starts with one slot; ensureCapacity enlarges it later.
    lineInfo = lexers == null || lexers.length == 0 ? null : new LineInfoTokens[1];
  }
  
  List<String> getAllLexerNames() {
    // With no lexers the shared empty list is returned, and it cannot be added to.
    List<String> names = Collections.emptyList();
    
    int lexersCount = lexers == null ? 0 : lexers.length;
    if(lexersCount > 0) {
      names = new ArrayList<>(lexersCount);
      for (AbstractLexer lexer : lexers) {
        names.add(lexer.getName());
      }
    }
    return names;
  }
}
