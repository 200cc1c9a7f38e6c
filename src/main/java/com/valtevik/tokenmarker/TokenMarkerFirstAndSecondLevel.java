package com.valtevik.tokenmarker;

import com.valtevik.tokenmarker.activation.ActivationRule;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.text.Segment;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ro.dalvetec.syntaxhighlight.marker.LineInfoTokens;
import ro.dalvetec.syntaxhighlight.marker.PrimaryLineInfoTokens;
import ro.dalvetec.syntaxhighlight.marker.SecondaryLineInfoTokens;
import ro.dalvetec.syntaxhighlight.marker.Token;
import ro.dalvetec.syntaxhighlight.marker.TokenInfo;
import ro.dalvetec.syntaxhighlight.marker.Tokens;

/**
 * This implementation supports 
 * a primary lexical state (for the primary JFlex syntax) and a secondary
 * lexical state (for a parallel parsing).
 */
class TokenMarkerFirstAndSecondLevel  {
  
  private static final Logger LOGGER = LogManager.getLogger(TokenMarkerFirstAndSecondLevel.class.getName());
  
  /**
   * The first level lexer.
   */
  private final AbstractLexer lexer;
  /**
   * First token.
   */
  private Token firstToken;
  /**
   * Number of tokens.
   */
  private int tokensCount;
  /**
   * Last token.
   */
  private Token lastToken;
  /**
   * Offset in the current line.
   */
  private int offsetInLine;
  /**
   * The lines information, as {@link LexicalLineInfo} objects holding the lexical states
   * and a light representation of the tokens in each line.
   */
  private LineInfoTokens[] lineInfo;
  /**
   * The second level lexer.
   */
  private TokenMarkerSecondLevel secondLevel;
  /**
   * The load factor for the array of lines information.
   */
  private static final double LOAD_FACTOR = 1.5;
  
  TokenMarkerFirstAndSecondLevel(AbstractLexer primaryLexer) {
    lexer = primaryLexer;
  }


  /**
   * Initializes the light second level lexer. The rules/lexers will be managed from here.
   * 
   * @param lexers
   *          The second level lexers.
   * @param rulesActivationConditions
   *          The rules activation conditions with which the lexers are associated.
   */
  void enableSecondLevel(AbstractLexer[] lexers, ActivationRule[] rulesActivationConditions) {
    secondLevel = new TokenMarkerSecondLevel(lexers, rulesActivationConditions);
  }

  /**
   * Get first token.
   * 
   * @return First token.
   */
  public Token getFirstToken() {
    return firstToken;
  }
  
  /**
   * Holds the information about the lines in the JFLex lexer.
   */
  private static final class LexicalLineInfo implements LineInfoTokens, FullLexicalState {
    
    /**
     * The primary lexical state.
     */
    private LexicalState primaryLexicalState;
    /**
     * The secondary lexical state.
     */
    private LexicalState secondaryLexicalState;
    /**
     * All rules recognition states.
     */
    private byte[] ruleStates;
    /**
     * The tokens information. It might be a instance of {@link SecondaryLineInfoTokens},
     * used in the case the secondary lexer marked the tokens, or might be just an instance
     * of {@link PrimaryLineInfoTokens} in order to have a light representation of the tokens.
     */
    private LineInfoTokens lineInfoTokens;

    /**
     * The hash code.
     */
    private static final int HASH_CODE = 13;
    /**
     * Constructor.
     *
     * @param rulesCount The number of syntax mode rules of the secondary lexer.
     * @param primaryLexicalState The initial primary lexical state.
     * @param secondaryLexicalState The initial secondary lexical states.
     * @param includeSecondLevel <code>true</code> to include the secondary lexer, <code>false</code> to not include it.
     */
    LexicalLineInfo(int rulesCount, LexicalState primaryLexicalState, LexicalState secondaryLexicalState, boolean includeSecondLevel) {
      // With no secondary rules ruleStates stays null, so getRuleStates must not be indexed when
      // the second level is off.
      if(rulesCount > 0) {
        ruleStates = new byte[rulesCount];
      }
      
      this.primaryLexicalState = primaryLexicalState;
      this.secondaryLexicalState = secondaryLexicalState;
      
      lineInfoTokens = includeSecondLevel ? new SecondaryLineInfoTokens() : new PrimaryLineInfoTokens();
    }

    /**
     * Only the lexical states and rule states are compared; the token data in lineInfoTokens is
     * ignored, so two lines with equal states are equal even with different tokens.
     */
    @Override
    public boolean equals(Object obj) {
      if(obj instanceof LexicalLineInfo) {
        LexicalLineInfo other = (LexicalLineInfo)obj; 
        return areEquals(primaryLexicalState, other.primaryLexicalState) && 
            areEquals(secondaryLexicalState, other.secondaryLexicalState) && 
            Arrays.equals(ruleStates, other.ruleStates) ;
      }
      return false;
    }
    
    private static boolean areEquals(LexicalState l1, LexicalState l2) {
      return l1 == l2 || l1 != null && l1.equals(l2);
    }

    /**
     * A constant hash keeps hashCode consistent with equals, which compares mutable states; every
     * instance falls into the same hash bucket.
     */
    @Override
    public int hashCode() {
      return HASH_CODE;
    }
    
    

    @Override
    public String toString() {
      return new StringBuilder("{ ")
          .append("pState = ").append(primaryLexicalState)
          .append(", sState = ").append(secondaryLexicalState)
          .append(", rState = ").append(Arrays.toString(ruleStates))
          .append('}')
          .toString();
    }

    /**
     * Deep copy: states, rule array and token data are cloned so the copy can change independently
     * of the original.
     */
    @Override
    public LexicalLineInfo clone() {
      LexicalLineInfo clone = null;
      try {
        clone = (LexicalLineInfo)super.clone();
        
        if(primaryLexicalState != null) {
          clone.primaryLexicalState = primaryLexicalState.clone();
        }

        if(secondaryLexicalState != null) {
          clone.secondaryLexicalState = secondaryLexicalState.clone();
        }

        if(ruleStates != null) {
          clone.ruleStates = ruleStates.clone();
        }

        clone.lineInfoTokens = lineInfoTokens.clone();
      } catch (CloneNotSupportedException e) {
        // Will not happen
      }
      return clone;
    }

    @Override
    public byte[] getRuleStates() {
      return ruleStates;
    }

    @Override
    public LexicalState getPrimaryLexicalState() {
      // Returns a clone so callers cannot mutate the stored state; the setters below store the
      // given object as is.
      return primaryLexicalState == null ? null : primaryLexicalState.clone();
    }

    @Override
    public LexicalState getSecondaryLexicalState() {
      return secondaryLexicalState == null ? null : secondaryLexicalState.clone();
    }
    
    @Override
    public void setPrimaryLexicalState(LexicalState state) {
      this.primaryLexicalState = state;
    }

    @Override
    public void setSecondaryLexicalState(LexicalState state) {
      this.secondaryLexicalState = state;
    }
    
    @Override
    public int getSize() {
      return lineInfoTokens.getSize();
    }


    @Override
    public TokenInfo getTokenInfo(int position, TokenInfo toFill) {
      return lineInfoTokens.getTokenInfo(position, toFill);
    }


    @Override
    public void setLineTokens(TokenInfo[] lineTokens) {
      lineInfoTokens.setLineTokens(lineTokens);
    }


    @Override
    public void initFromToken(int tokensCount, Token token) {
      lineInfoTokens.initFromToken(tokensCount, token); 
    }
    
  }
  
    
  /**
   * Returns the full lexical state associated to the specified line.
   *
   * @param line The line to get the lexical state and other associated information.
   * @return The full lexical state or <code>null</code> if no data was registered.
   */
  FullLexicalState getFullLexicalState(int line) {
      // Lines with no data yet are filled lazily with an initial-state entry, so this returns null
      // only for a negative line or before the cache exists; it throws for a line past the array
      // end.
      FullLexicalState s = null;
      LexicalLineInfo li = null;
      if (line >= 0 && lineInfo != null) {
        li = (LexicalLineInfo) lineInfo[line];
        if (li == null) {
          lineInfo[line] = createNewLineInfo(false);
          li = (LexicalLineInfo) lineInfo[line];
        }
        
          if (li != null) {
            s = li;
          }
      }

      LOGGER.debug("GFLS For {} LI: {}  S: {}",  line, (li != null ? li.hashCode() : ""), s);
      return s;
  } 

  /**
   * Create a new line info object. The type depends on if the parallel level is enabled or no.
   * @param includeSecondLevel <code>true</code> to include second level lexer.
   * @return the new created {@link LineInfoTokens}.
   */
  private LineInfoTokens createNewLineInfo(boolean includeSecondLevel) {
    return new LexicalLineInfo(
        secondLevel == null ? 0: secondLevel.getRulesCount(), 
            lexer.getInitialLexicalState(), 
            lexer.getInitialLexicalState(),
            includeSecondLevel
    );
  }

  /**
   * Returns the primary (used for JFlex parsing) state set for the specified line.
   *
   * @param lineIndex The line to get the state. The line index count starts from <code>0</code>.
   *
   * @return The lexical state.
   */
  LexicalState getPrimaryLexicalState(int lineIndex) {
      LexicalState state = lexer.createLexicalState();
      FullLexicalState fstate = getFullLexicalState(lineIndex);

      // The freshly created state is used only when there is no full state, that is for line -1 or
      // an uninitialized cache.
      return fstate != null ? fstate.getPrimaryLexicalState() : state;
  }

  /**
   *
   * Sets the primary state associated with the specified line.
   *
   * @param lineIndex The line whose state index count starts at <code>0</code>.
   * @param lexicalState The lexical state for the line.
   */
  void setPrimaryLexicalState(int lineIndex, LexicalState lexicalState) {
      // Writes beyond the array are silently dropped; ensureCapacity must have grown the cache
      // first.
      if (lineIndex < lineInfo.length) {
          if (lineInfo[lineIndex] == null) {
            lineInfo[lineIndex] = createNewLineInfo(false);
          }
          LOGGER.debug(() -> "Saving primary state for line: " + lineIndex + " in " + lineInfo[lineIndex].hashCode() + " - " + lexicalState);
          ((LexicalLineInfo) lineInfo[lineIndex]).setPrimaryLexicalState(lexicalState);
      }
  }

  /**
  * Marks tokens in the line.
  * @param line The line.
  * @param lineIndex The line number. The index count starts from <code>0</code>.
  * @param mainTM The main token marker associated with this lexer, which receives
  *        the new tokens.
  */
  void markTokensImpl(CharSequence line, int lineIndex, ITwoLevelsTokenMarker mainTM) {
     
      LOGGER.debug(() -> "==================================================");

      LOGGER.debug("Tokeninzing line {}: '{}'", lineIndex, line);
      
      // Initialize
      lexer.reset(createCharSequenceReader(line));
      boolean firstLine = lineIndex == 0;
      
      lexer.setDocumentStart(firstLine);
      
      // Each line starts from the state saved for the previous line; for line 0 the index is -1,
      // getFullLexicalState returns null and a fresh state from createLexicalState is used.
      LexicalState primaryLexicalState = getPrimaryLexicalState(lineIndex - 1); // Get the previous line state
      lexer.setLexicalState(primaryLexicalState);
      LOGGER.debug("Intializing state {}", primaryLexicalState);
      
      TokenMarkerSecondLevel.LexicalStateSecondaryInfoProvider lexicalStateSecondaryInfoProvider = new TokenMarkerSecondLevel.LexicalStateSecondaryInfoProvider() {
        
        @Override
        public byte getRuleState(int lineIndex, int ruleNumber) {
          return TokenMarkerFirstAndSecondLevel.this.getRuleState(lineIndex, ruleNumber);
        }
        
        @Override
        public void setRuleState(int lineIndex, int ruleIndex, byte ruleState) {
          TokenMarkerFirstAndSecondLevel.this.setRuleState(lineIndex, ruleIndex, ruleState);
        }
        
        @Override
        public LexicalState getSecondaryLexicalState(int lineIndex) {
          return TokenMarkerFirstAndSecondLevel.this.getSecondaryLexicalState(lineIndex);
        }
        
      };
      TokenMarkerSecondLevel.SecondLevelTokenizationStateInfo sli = new TokenMarkerSecondLevel.SecondLevelTokenizationStateInfo();
      if(secondLevel != null) {
        sli.activeLexer = secondLevel.updateRulesAndLexersStates(lineIndex, lexicalStateSecondaryInfoProvider);
      }

      int offset = 0;
      int lineLen = line.length();
      try {
          // The loop stops on end of input or once the summed symbol lengths reach the line
          // length, so a lexer that keeps returning symbols past the line end cannot add tokens
          // beyond it.
          for (Symbol symbol = lexer.yylex(); symbol != null && offset < lineLen; symbol = lexer.yylex()) {
            if(secondLevel != null) {
              secondLevel.tokenize(line, lineIndex, offset, symbol, sli, mainTM);
            }
              offset += symbol.getLength();
              // Level 0 or 1 marks whether the second level claimed this symbol; offset is
              // advanced first, but addToken keeps its own running offsetInLine.
              mainTM.addToken(symbol.getLength(), symbol.getTokenId(), LexerTokenMarker.NO_TOKEN, null, sli.slToken ? LexerTokenMarker.ON_FIRST_LEVEL : LexerTokenMarker.ON_BOTH_LEVELS);
              
              // A symbol the second level did not take ends any secondary construct, so its lexers
              // go back to their initial state before the next symbol.
              if(secondLevel != null && !sli.slToken) {
                secondLevel.resetLexersToInitialLexicalState();
              }
          }
      } catch (IOException e) {
          LOGGER.error("Should not get an IOException when marking tokens.");
          return ;
      } catch (LexerException le) {
        // Mark the rest of the line as an error token.
        mainTM.addToken(lineLen - offset, Tokens.INVALID, LexerTokenMarker.NO_TOKEN, null, LexerTokenMarker.ON_BOTH_LEVELS);
        
        // The lexer failed to recognize some sequence of chars in this line.  Abort.      
        sli.activeLexer = null;
        
        return ;
      } finally {
        // Runs on every exit path, including the lexer error and IOException returns, so the next
        // line always finds a saved primary state, secondary state and rule states for this line.
        setPrimaryLexicalState(lineIndex, lexer.getLexicalState());
        LOGGER.debug(() -> "-----------------SAVING STATES ------------");
        LOGGER.debug("--- Secondary Active lexer => {}", sli.activeLexer);
        if(secondLevel != null) {
          secondLevel.saveRulesRecognitionState(lineIndex, lexicalStateSecondaryInfoProvider);
        }
        // When no secondary lexer is active after the line, a fresh state is stored, so the next
        // line's secondary lexing starts from scratch.
        setSecondaryLexicalState(lineIndex, sli.activeLexer != null ? sli.activeLexer.getLexicalState() : lexer.createLexicalState());
      }

  }



  private static Reader createCharSequenceReader(CharSequence line) {
    Reader reader;
    if (line instanceof String) {
        reader = new StringReader((String) line);
    } else if (line instanceof Segment) {
        reader = new SegmentReader((Segment) line);
    } else {
        reader = new CharSequenceReader(line);
    }
    return reader;
  }
  
  /**
   * Gets the state of the rule with the specified index.
   * @param lineIndex The line.
   * @param ruleNumber The rule number.
   * @return The stored rule state or <code>0</code> is no data is registered for the specified rule.
   */
  private byte getRuleState(int lineIndex, int ruleNumber) {
      FullLexicalState fstate = getFullLexicalState(lineIndex);
      
      // Assumes ruleNumber is below the rule count; ruleStates is null when the second level is
      // off.
      return fstate == null ? 0 : fstate.getRuleStates()[ruleNumber];
  }
  
  /**
   * Sets the state for the rule with the specified index, for the specified line.
   * 
   * @param lineIndex The line for which to set the state for the rule.
   * @param ruleNumber The rule index.
   * @param ruleState The state of the rule.
   */
  private void setRuleState(int lineIndex, int ruleNumber, byte ruleState) {
      // Like the state setters, an index past the array is ignored rather than growing it.
      if (lineIndex < lineInfo.length) {
          if (lineInfo[lineIndex] == null) {
            lineInfo[lineIndex] = createNewLineInfo(false);
          }
          
          ((LexicalLineInfo) lineInfo[lineIndex]).getRuleStates()[ruleNumber] = ruleState;
      }
  }
  
  /**
   * Returns the primary token marker name.
   * 
   * @return The primary lexer name.
   */
  String getName() {
    return lexer.getName();
  }

  /**
   * Returns the lexical state corresponding to the secondary lexer associated with this line.
   * @param lineIndex The line number for which to return the lexical state.
   * @return The lexical state.
   */
  private LexicalState getSecondaryLexicalState(int lineIndex) {
    FullLexicalState fstate = getFullLexicalState(lineIndex);
    
    return fstate == null ? lexer.createLexicalState() : fstate.getSecondaryLexicalState();
  }
  
  /**
   * Sets the lexical state corresponding to the secondary lexer associated with this line.
   * @param lineIndex The line number for which to save the state.
   * @param lexicalState The lexical state.
   */
  private void setSecondaryLexicalState(int lineIndex, LexicalState lexicalState) {
    if (lineIndex < lineInfo.length) {
      if (lineInfo[lineIndex] == null) {
        lineInfo[lineIndex] = createNewLineInfo(false);
      }
      ((LexicalLineInfo) lineInfo[lineIndex]).setSecondaryLexicalState(lexicalState);
    }
  }


  /**
   * Level 2 tokens go only to the second level, level 1 only to this chain, any other level to
   * both.
   */
  void addToken(int length, byte id, byte sId, String sTokenMarkerName, byte level) {
    if(level != LexerTokenMarker.ON_SECOND_LEVEL) {

        if (firstToken == null) {
            firstToken = new Token(offsetInLine, length, id);
            lastToken = firstToken;
        } else {
            // A null lastToken with a non-null firstToken means resetAndStuff ran; the previous
            // chain is overwritten from the start instead of allocating new tokens.
            if(lastToken == null) {
              // Reuse the first token
              lastToken = firstToken;
  
              lastToken.offsetInLine = offsetInLine;
              lastToken.length = length;
              lastToken.id = id;
            } else {
              // Nodes past lastToken are leftovers from a longer earlier line; they are reused and
              // their fields overwritten.
              if (lastToken.next == null) {
                  // Create a new token
                lastToken.next = new Token(offsetInLine, length, id);
                lastToken = lastToken.next;
              } else {
                // Reuse
                lastToken = lastToken.next;
                lastToken.offsetInLine = offsetInLine;
                lastToken.length = length;
                lastToken.id = id;
              }
            }

        }
        tokensCount++;
        offsetInLine += length;
    }
    
    if(level != LexerTokenMarker.ON_FIRST_LEVEL && secondLevel != null) {
      secondLevel.addToken(length, id, sId, sTokenMarkerName);
    }      
  }

  /**
   * Delete the specified lines.
   * 
   * @param index
   *          Starting index.
   * @param lines
   *          Number of lines to be deleted.
   */
  void deleteLines(int index, int lines) {
    final int len = index + lines;
    // Shifts later entries left; the last lines slots keep their old references and are not
    // cleared.
    System.arraycopy(lineInfo, len, lineInfo, index, lineInfo.length - len);

    if(secondLevel != null) {
      // The second level receives the end index, not the line count.
      secondLevel.deleteLines(index, len);
    }

  }

  /**
   * Ensure capacity.
   * 
   * @param index
   *          Index.
   */
  void ensureCapacity(int index) {
    int newCapacity = 0;
    if (lineInfo == null) {
      // The first allocation is exact, sized index + 1, with no spare room.
      newCapacity = index + 1;
      lineInfo = new LineInfoTokens[newCapacity];
      if(secondLevel != null) {
        secondLevel.ensureCapacity(newCapacity, true);
      }
    } else if (lineInfo.length <= index) {
      // Grows to about 1.5 times the needed size, e.g. index 9 gives (int)(10 * 1.5 + 1.0) = 16
      // slots.
      newCapacity = (int) ((index + 1) * LOAD_FACTOR + 1.0);

      LineInfoTokens[] lineInfoN = new LineInfoTokens[newCapacity];
      System.arraycopy(lineInfo, 0, lineInfoN, 0, lineInfo.length);
      lineInfo = lineInfoN;
      if(secondLevel != null) {
        secondLevel.ensureCapacity(newCapacity, false);
      }
    }
  }

  /**
   * Gets the 1st level line tokens information for a line index.
   * 
   * @param lineIndex
   *          The line index.
   * @return The {@link TokenInfo} associated with the specified line.
   */
  final LineInfoTokens getFirstLevelLineTokens(int lineIndex) {
    return lineInfo[lineIndex];
  }

  /**
   * Gets the 2nd level line tokens information for a line index. If no parallel parsing is enabled, this
   * method will return the internal primary line tokens cache.
   * 
   * @param lineIndex
   *          The line index.
   * @return The {@link LineInfoTokens} associated with the specified line.
   */
  final LineInfoTokens getSecondLevelLineTokens(int lineIndex) {
    LineInfoTokens toReturn = secondLevel != null ? this.secondLevel.getLineTokens(lineIndex) : null;
    // Falls back to the primary cache when the second level has no data for the line or is
    // disabled.
    if(toReturn == null && lineInfo.length > lineIndex) {
      toReturn = lineInfo[lineIndex];
    }
    return toReturn;
  }

  /**
   * Insert lines in the document.
   * 
   * @param index
   *          Starting index.
   * @param numberOfLines
   *          Number of lines to be added.
   */
  void insertLines(int index, int numberOfLines) {
    // Shift to the rights all the elements which are after the
    // index by numbersOfLineToBeAdded
    final int len = index + numberOfLines;
    // Shifts right; the last numberOfLines entries fall off the end, so capacity must already
    // cover them.
    System.arraycopy(lineInfo, index, lineInfo, len, lineInfo.length - len);
    // Load lines from index to index + number of lines to be added
    // In this case do not set any data, it will be calculated when is needed
    for (int i = 0; i < numberOfLines; i++) {
      // Inserted lines are cleared and filled lazily with initial states on first access.
      lineInfo[i + index] = null;
    }
    
    if(secondLevel != null) {
      secondLevel.insertLines(index, numberOfLines);
    }
  }


  /**
   * Reset and cleanup.
   */
  void resetAndStuff() {
    offsetInLine = 0;
    firstToken = null;
    lastToken = null;
    tokensCount = 0;
    
    if(secondLevel != null) {
      secondLevel.resetAndStuff();
    }
  }

  /**
   * Generate the lines information without the lexing, using the tokens from the {@link Token}
   * 
   * @param lineIndex
   *          The line number. Count starts from <code>0</code>.
   * @param token
   *          The tokens.
   * @return The new generated line information tokens.
   */
  final LineInfoTokens markTokensSync(int lineIndex, Token token) {
    if (lineInfo[lineIndex] == null) {
      lineInfo[lineIndex] = createNewLineInfo(false);
    }
    
    // Uses tokensCount from the addToken calls since the last reset, so this must be called before
    // resetAndStuff.
    lineInfo[lineIndex].initFromToken(tokensCount, token);
    
    if(secondLevel != null) {
      secondLevel.markTokensSync(lineIndex, createNewLineInfo(true));
    }
    
    // Resets the token chain and counters for the next line, keeping the Token objects for reuse.
    resetAndStuff();
    
    return lineInfo[lineIndex];
  }
  
  /**
   * Clean all the saved information.
   */
  void resetLineCache() {
    // Leaves a one-line cache with a single zero-length token; ensureCapacity must grow it before
    // more lines are used.
    lineInfo = new LineInfoTokens[1];
    lineInfo[0] = this.createNewLineInfo(false);
    
    TokenInfo[] lineTokens = new TokenInfo[1];
    lineTokens[0] = new TokenInfo(0, 0, Tokens.END);
    
    lineInfo[0].setLineTokens(lineTokens);
    
    if(secondLevel != null) {
      secondLevel.resetLineCache();
    }
  }


  String[] getAllLexerNames() {
    List<String> names = new ArrayList<String>();
    // The primary lexer name always comes first, followed by the second-level names.
    names.add(getName());
    if(secondLevel != null) {
      names.addAll(secondLevel.getAllLexerNames());
    }
    return names.toArray(new String[0]);
  }
  
}
