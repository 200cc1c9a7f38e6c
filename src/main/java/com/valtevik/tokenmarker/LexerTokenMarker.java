package com.valtevik.tokenmarker;

import com.valtevik.tokenmarker.activation.ActivationRange;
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
import ro.dalvetec.syntaxhighlight.marker.TokenMarker;
import ro.dalvetec.syntaxhighlight.marker.Tokens;

/**
 * Token marker implementation that uses Lexers for token splitting.
 */
public class LexerTokenMarker implements TokenMarker, ITwoLevelsTokenMarker{
	/**
	 * If <code>true</code> the secondary level token marking is enabled.
	 */
	private static boolean ENABLE_SECOND_LEVEL = true;
	/**
	 * The primary lexer.
	 */
	private AbstractLexer pLexer;
	/**
	 * The secondary lexers.
	 */
	private AbstractLexer[] sLexers;
	/**
	 * The activation rules associated with the secondary lexers.
	 */
	private ActivationRule[] rules;
	/**
	 * The logger for this class.
	 */
	private static final Logger logger = LogManager.getLogger(LexerTokenMarker.class.getName());
	/**
	 * Flag used for rule actions that are performed on both token levels.
	 */
	protected static final byte ON_BOTH_LEVELS = 0;
	/**
	 * Flag used for rule actions that are performed only on the first token level.
	 */
	protected static final byte ON_FIRST_LEVEL = 1;
	/**
	 * Flag used for rule actions that are performed only on the second token level.
	 */
	protected static final byte ON_SECOND_LEVEL = 2;
	/**
	 * Second level token id used when there is no second level token.
	 */
	protected static final byte NO_TOKEN = -1;
	/**
	 * The first level first token.
	 */
	private Token firstLevelFirstToken;
	/**
	 * The first level number of tokens.
	 */
	private int firstLevelTokens;
	/**
	 * The first level last token.
	 */
	private Token firstLevelLastToken;
	/**
	 * The first level token offset in line.
	 */
	private int firstLevelOffsetInLine;
	/**
	 * The first level line tokens list.
	 */
	private LineInfoTokens[] flLineInfo;
	/**
	 * The last parsed line.
	 */
	private int lastLine;
	/**
	 * The number of lines that can use the cache - no matter to what token level they are mapped.
	 */
	private int length;
	/**
	 * Flag set when the state of the last line analyzed <br>
	 * requested the next line to be recalculated.
	 */
	private boolean nextLineRequested;
	/**
	 * The second level first token.
	 */
	private Token secondLevelFirstToken;
	/**
	 * The second level number of tokens.
	 */
	private int secondLevelTokens;
	/**
	 * Flag set when the line being analyzed contains second level tokens.
	 */
	private boolean secondLevelActive;
	/**
	 * The second level last token.
	 */
	private Token secondLevelLastToken;
	/**
	 * The second level token offset in line.
	 */
	private int secondLevelOffsetInLine;
	/**
	 * The second level line tokens list.
	 */
	private LineInfoTokens[] slLineInfo;
	/**
	 * Coefficient to increase the capacity of the cached array when needed.
	 */
	private static final double LOAD_FACTOR = 1.5;

	/**
	 * Class to cache the tokens and the lexical states of a line.
	 * <p>Order of the tokens guarantee: the first token on the list starts at offset 0.
	 */
	private static final class LexicalLineInfo implements LineInfoTokens, FullLexicalState{
		/**
		 * Primary lexical state.
		 */
		private LexicalState primaryLexicalState;
		/**
		 * Secondary lexical state.
		 */
		private LexicalState secondaryLexicalState;
		/**
		 * The states of the second level rules.
		 */
		private byte[] ruleStates;
		/**
		 * Cached line info tokens.
		 */
		private LineInfoTokens lineInfoTokens;
		/**
		 * The hash code returned for every line info.
		 */
		private static final int HASH_CODE = 13;
		
		/**
		 * Constructor.
		 * 
		 * @param rulesCount The number of secondary lexer rules.
		 * @param primaryLexicalState The primary lexical state.
		 * @param secondaryLexicalState The second level lexical state.
		 * @param keepSecondLevel If <code>true</code> this line info will <br>
		 * 	also remember the second level of tokens.
		 */
		LexicalLineInfo(int rulesCount, LexicalState primaryLexicalState, LexicalState secondaryLexicalState, boolean keepSecondLevel){
			if(rulesCount > 0){
				this.ruleStates = new byte[rulesCount];
			}
			this.primaryLexicalState = primaryLexicalState;
			this.secondaryLexicalState = secondaryLexicalState;
			this.lineInfoTokens = keepSecondLevel? new SecondaryLineInfoTokens() : new PrimaryLineInfoTokens(); 
		}

		/* (non-Javadoc)
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		@Override
		public boolean equals(Object obj) {
			// Equality ignores the cached tokens and compares only lexical and rule states, since
			// those alone decide whether the next line must be remarked.
			if(obj instanceof LexicalLineInfo) {
				LexicalLineInfo other = (LexicalLineInfo) obj;
				return areEquals(primaryLexicalState, other.primaryLexicalState) &&
						areEquals(secondaryLexicalState, other.secondaryLexicalState) &&
						Arrays.equals(ruleStates, other.ruleStates);
			}
			return false;
		}

		/**
		 * If l1 and l2 are both null we consider them equals.
		 * 
		 * @param l1 The first state.
		 * @param l2 The second state.
		 * @return <code>true</code> if the states are equal.
		 */
		private static boolean areEquals(LexicalState l1, LexicalState l2) {
			// Two null states are equal; one null and one non-null are not.
			return  l1 == l2 || (l1 != null && l2 != null && l1.equals(l2));
		}

		/* (non-Javadoc)
		 * @see java.lang.Object#hashCode()
		 */
		@Override
		public int hashCode() {
			// Always returns the same code for each object.
			return HASH_CODE;
		}

		/* (non-Javadoc)
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString() {
			return new StringBuilder("{ pState = ")
					.append(primaryLexicalState)
					.append(", sState = ")
					.append(secondaryLexicalState)
					.append(", rState = ")
					.append(Arrays.toString(ruleStates))
					.append('}')
					.toString();
		}

		/* (non-Javadoc)
		 * @see java.lang.Object#clone()
		 */
		@Override
		public LexicalLineInfo clone(){
			// States, rule states and tokens are deep copied, so changing the original after
			// cloning cannot alter a snapshot taken for comparison.
			LexicalLineInfo clone = null;
			try {
				clone = (LexicalLineInfo) super.clone();
				if(this.primaryLexicalState != null){
					clone.primaryLexicalState = this.primaryLexicalState.clone();
				}
				if(this.secondaryLexicalState != null){
					clone.secondaryLexicalState = this.secondaryLexicalState.clone();
				}
				if(this.ruleStates != null){
					clone.ruleStates = this.ruleStates.clone();
				}
				clone.lineInfoTokens = lineInfoTokens.clone();
			} catch (CloneNotSupportedException e) {}
			return clone;
		}

		/**
		 * @return the ruleStates
		 */
		@Override
		public byte[] getRuleStates() {
			return ruleStates;
		}

		/**
		 * @return the primaryLexicalState
		 */
		@Override
		public LexicalState getPrimaryLexicalState() {
			// Getters return copies, so callers can change the returned state without touching the
			// cache; the rule state array, however, is returned directly and is written through by
			// setRuleState.
			return this.primaryLexicalState == null? null : this.primaryLexicalState.clone();
		}

		/**
		 * @return the secondaryLexicalState
		 */
		@Override
		public LexicalState getSecondaryLexicalState() {
			return this.secondaryLexicalState == null? null : this.secondaryLexicalState.clone();
		}
		/**
		 * @param primaryLexicalState the primaryLexicalState to set
		 */
		@Override
		public void setPrimaryLexicalState(LexicalState primaryLexicalState) {
			this.primaryLexicalState = primaryLexicalState;
		}
		/**
		 * @param secondaryLexicalState the secondaryLexicalState to set
		 */
		@Override
		public void setSecondaryLexicalState(LexicalState secondaryLexicalState) {
			this.secondaryLexicalState = secondaryLexicalState;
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
	 * Enables or disables the token marking on secondary token level.
	 * 
	 * @param disableSecondToken If <code>true</code> then nested lexers
	 * are disabled at all (meaning no secondary level is created any more).
	 */
	public static void disableNestedSyntaxHighlight(boolean disableSecondToken){
		// The flag is read only in the constructor, so it affects markers created afterwards, not
		// existing ones.
		ENABLE_SECOND_LEVEL = !disableSecondToken;
	}
	
	/**
	 * Gets the state of the line identified by the given number.
	 * 
	 * @param line The line number.
	 * @return The state. <code>null</code> if the line number is negative or there is no cache.
	 */
	private FullLexicalState getFullLexicalState(int line){
		// Missing entries inside the cache are created on demand with initial states, so a line
		// that was never marked reads as the initial lexer state; a negative index returns null.
		FullLexicalState state = null;
		LexicalLineInfo li = null;
		if(line >= 0 && flLineInfo != null){
			li = ((LexicalLineInfo)flLineInfo[line]);
			if(li == null){
				flLineInfo[line] = createNewLineInfo(false);
				li = (LexicalLineInfo)flLineInfo[line];
			}
			if (li != null){
				state = li;
			}
		}
		logger.debug("GFLS For {} LI: {}  S: {}", line, li != null? li.hashCode() : "", state);
		return state;
	}
	
	/**
	 * Initializes a new line info cache.
	 * @param keepSecondLevel If <code>true</code> this line info will also remember the second level of tokens.
	 * @return The new line info.
	 */
	private LineInfoTokens createNewLineInfo(boolean keepSecondLevel) {
		return new LexicalLineInfo(rules == null? 0 : rules.length, pLexer.getInitialLexicalState(), pLexer.getInitialLexicalState(), keepSecondLevel);
	}

	@Override
	public LexicalState getPrimaryLexicalState(int lineIndex) {
		LexicalState state = pLexer.createLexicalState();
		FullLexicalState fstate = getFullLexicalState(lineIndex);
		return fstate != null ? fstate.getPrimaryLexicalState(): state;
	}

	@Override
	public void setPrimaryLexicalState(int lineIndex, LexicalState lexicalState) {
		if(lineIndex < flLineInfo.length){
			if(flLineInfo[lineIndex] == null){
				flLineInfo[lineIndex] = createNewLineInfo(false);
			}
			logger.debug(() -> "Saving primary state for line: "+lineIndex+" in " + flLineInfo[lineIndex].hashCode() + " - " + lexicalState);
			((LexicalLineInfo)flLineInfo[lineIndex]).setPrimaryLexicalState(lexicalState);
		}
	}
	
	/**
	 * Constructor.
	 * 
	 * @param primaryLexer The primary lexer. Must not be <code>null</code>
	 * @param secondaryLexers The secondary lexers.
	 * @param rules The activation rules.
	 */
	public LexerTokenMarker(AbstractLexer primaryLexer, AbstractLexer[] secondaryLexers, ActivationRule[] rules) {
		this.pLexer = primaryLexer;
		if(ENABLE_SECOND_LEVEL){
			this.sLexers = secondaryLexers;
			this.rules = rules;
	  	}
	}
	
	/**
	 * Constructor.
	 * 
	 * @param primaryLexer The primary lexer. Must not be <code>null</code>
	 */
	public LexerTokenMarker(AbstractLexer primaryLexer) {
		this(primaryLexer, null, null);
	}
	
	protected void markTokensImpl(CharSequence line, int lineIndex){
		logger.debug(()->"==================================================");
		logger.debug("Tokeninzing line {}: '{}'", lineIndex, line);
		Reader reader = createCharSequenceReader(line);
		pLexer.reset(reader);
		pLexer.setDocumentStart(lineIndex == 0);
		// Line -1 has no cache entry, so the first line starts from a newly created primary state.
		pLexer.setLexicalState(getPrimaryLexicalState(lineIndex - 1));
		logger.debug("Intializing state {}", ()->getPrimaryLexicalState(lineIndex - 1));
		AbstractLexer sActiveLexer = updateRulesStates(lineIndex);
		int offset = 0;
		int lineLen = line.length();
		try {
			Symbol symbol;
			for(symbol = pLexer.yylex(); symbol != null && offset < lineLen; symbol = pLexer.yylex()){
				boolean slt = false;
				if(rules != null){
					// Rules see the raw and trimmed token text; the substring assumes the primary
					// symbols never run past the end of the line.
					String tokenText = line.subSequence(offset, offset + symbol.getLength()).toString();
					String trimmedTokenText = tokenText.trim();
					// For a zero-length symbol the rules are not updated, only the condition is
					// logged; addToken then discards the token itself.
					if(!tokenText.isEmpty()) {
						for(int i = 0; i < rules.length; i++){
							// Update rule recognition state.
							rules[i].update(symbol.getTokenId(), tokenText, trimmedTokenText);
							// If the rule has been activated, then parse second level tokens
							if(rules[i].getActivationState() != ActivationRule.NOT_ACTIVE && !slt){
								// Only the first rule that is active handles the token on the
								// second level, but every rule still gets updated so their
								// recognition states stay current.
								slt = true;
								// Get the associated second level lexer.
								sActiveLexer = sLexers[i];
								// Parse the token(s) on the second level
								parseSecondLevelTokenRegions(rules[i], symbol, tokenText, sActiveLexer);
							}
						}
					} else {
						logger.error("On line {} found zero length token. Line content: |{}|", lineIndex, line);
						final Symbol symbolLog = symbol;
						final int offsetLog = offset;
						logger.error("Symbol {} found at offset: {}", symbolLog::getTokenId, ()->offsetLog);
					}
					logger.debug("Adding token {}", tokenText);
				}
				offset += symbol.getLength();
				// When a secondary lexer handled this symbol, its pieces were already added to the
				// second level inside parseSecondLevelTokenRegions, so the primary token goes only
				// to the first level to avoid covering the same characters twice.
				addToken(symbol.getLength(), symbol.getTokenId(), NO_TOKEN, null, slt? ON_FIRST_LEVEL : ON_BOTH_LEVELS);
				// A symbol that did not activate any rule ends any nested region, so secondary
				// lexers restart from their initial state for the next activation.
				if(!slt) {
					// Reset all second level lexers to their initial state
					resetSecondLevelLexersToInitialLexicalState();
				}
			}
		} catch (IOException e) {
			logger.error("Should not get an IOException when marking tokens.");
		} catch (LexerException le) {
			// Error with the lexer(Probably an invalid token).
			// Mark remaining chars as invalid.
			addToken(lineLen - offset, Tokens.INVALID, NO_TOKEN, null, ON_BOTH_LEVELS);
			// Do not keep the current second level lexer for next line.
			sActiveLexer = null;
		} finally {
			// Save the state at this line.
			setPrimaryLexicalState(lineIndex, pLexer.getLexicalState());
			// Save second level lexer states.
			logger.debug(()->"-----------------SAVING STATES ------------");
			logger.debug("--- Secondary Active lexer => {}", sActiveLexer);
			saveRulesRecognitionState(lineIndex);
			// When no secondary lexer is active a fresh primary-lexer state is stored, so the next
			// line's secondary state compares equal whenever no nested region is open.
			setSecondaryLexicalState(lineIndex, (sActiveLexer != null? sActiveLexer.getLexicalState() : pLexer.createLexicalState()));
		}
	}

	/**
	 * Updates the states of the rules for the current line<br>
	 * and also set the second level lexers to different states<br>
	 * according to the rule recognition state.
	 *  
	 * @param lineIndex The current line index
	 * @return The second level lexer that should be active.
	 */
	private AbstractLexer updateRulesStates(int lineIndex) {
		AbstractLexer sActiveLexer = null;
		if(sLexers != null){
			for(int i = 0; i < sLexers.length; i++){
				// Propagate rules states to the current line.
				rules[i].setRuleState(getRuleState(lineIndex - 1, i), lineIndex);
				// Determine whether the second level tokens must be marked for this line.
				int activationState = rules[i].getActivationState();
				if(activationState != ActivationRule.NOT_ACTIVE){
					// All active secondary lexers get the same single stored secondary state, and
					// the last active one in array order becomes the returned lexer.
					sLexers[i].setLexicalState(getSecondaryLexicalState(lineIndex - 1));
					sActiveLexer = sLexers[i];
				} else {
					// Reset the second level lexer.
					sLexers[i].setLexicalState(sLexers[i].createLexicalState());
				}
			}
		}
		return sActiveLexer;
	}

	/**
	 * Parse the second level received from the first <br>
	 * level by using the regions given by the rule.
	 * 
	 * @param rule The rule.
	 * @param symbol The first level symbol
	 * @param tokenText The first level token text
	 * @param sActiveLexer The second level lexer.
	 */
	private void parseSecondLevelTokenRegions(ActivationRule rule, Symbol symbol,
			String tokenText, AbstractLexer sActiveLexer) throws IOException {
		int ruleState = rule.getActivationState();
		// Determine whether second level tokens must be marked or not.
		ActivationRange[] ranges = rule.getRanges();
		if(ranges != null){
			int lastEndIndex = 0;
			for(int r = 0; r < ranges.length; r++){
				int beginIndex = ranges[r].beginIndex;
				int endIndex = ranges[r].endIndex;
				// The ranges are expected in ascending, non-overlapping order; gaps between them
				// are filled with the primary token id so the second level covers the whole token.
				// For token length 10 and one range 3..7: gap 3, nested 4, last gap 3.
				int reminder = beginIndex - lastEndIndex;
				// Add reminder of the first token from before the secondary token.
				if(reminder > 0){
					logger.debug("Adding reminder '{}'", () -> tokenText.substring(0, beginIndex));
					addToken(reminder, symbol.getTokenId(), NO_TOKEN, null, ON_SECOND_LEVEL);
				}
				// Prepare second level token(s).
				String tokenPart = tokenText.substring(beginIndex, endIndex);
			    // Update the lexer state from stored one
				updateSLexerState(sActiveLexer, rule, ruleState);
				// Mark tokens on the second level.
				markSecondaryTokens(sActiveLexer, tokenPart, symbol.getTokenId());
				lastEndIndex = endIndex;
			}
			// Add last reminder.
			int reminder = tokenText.length() - lastEndIndex;
			if(reminder > 0){
				logger.debug("Adding last reminder {}", tokenText);
				addToken(reminder, symbol.getTokenId(), NO_TOKEN, null, ON_SECOND_LEVEL);
			}
		} else {
		    // Update the lexer state from stored one
			updateSLexerState(sActiveLexer, rule, ruleState);
			// Mark tokens on the second level.
			markSecondaryTokens(sActiveLexer, tokenText, symbol.getTokenId());
		}
	}

	/**
	 * Update the secondary lexer state.
	 * 
	 * @param sActiveLexer The secondary lexer that must be updated
	 * @param rule The associated rule
	 * @param ruleState The last saved rule state
	 */
	private static void updateSLexerState(AbstractLexer sActiveLexer,
			ActivationRule rule, int ruleState) {
		// A saved rule state of ACTIVE means keep the lexer's current state instead of jumping to a
		// state number.
		if(rule.useSavedLexicalState()){
			// Use existing lexer state
			if(ruleState != ActivationRule.ACTIVE){
				sActiveLexer.yybegin(ruleState);
			}
		} else {
			// Reset the second lexer state
			sActiveLexer.yybegin(ActivationRule.YYINITIAL);
		}
	}

	/**
	 * Reset the second level lexers to their initial lexical states.
	 */
	private void resetSecondLevelLexersToInitialLexicalState() {
		if(sLexers != null){
			for(int i = 0; i < sLexers.length; i++){
				sLexers[i].setLexicalState(sLexers[i].createLexicalState());
			}
		}
	}

	/**
	 * Save the secondary lexers rule recognition states to be used in the next lines.
	 * 
	 * @param lineIndex The index of the current line.
	 */
	private void saveRulesRecognitionState(int lineIndex) {
		if(rules != null){
			for(int i = 0; i< rules.length; i++){
				final int ii = i;
				logger.debug(()->"--- Rule State "+ii+" => " + rules[ii].getRuleState());
				setRuleState(lineIndex, i, rules[i].getRuleState());
			}
		}
	}

	/**
	 * Create an optimized reader on the given character sequence.
	 * 
	 * @param line The character sequence that must be read.
	 * @return The reader.
	 */
	private static Reader createCharSequenceReader(CharSequence line) {
		Reader reader;
		if(line instanceof String){
			reader = new StringReader((String)line);
		} else if(line instanceof Segment){
			reader = new SegmentReader((Segment)line);
		} else {
			// Fall back to a generic Reader that should work
			// with any CharSequence.
			reader = new CharSequenceReader(line);
		}
		return reader;
	}

	/**
	 * Mark tokens on the secondary level.
	 * 
	 * @param lexer The secondary lexer
	 * @param text The text that should be tokenized.
	 * @param primaryTokenId The id of the token at the first level which 
	 * activated the second level lexer execution for this token.
	 */
	private void markSecondaryTokens(AbstractLexer lexer, String text, byte primaryTokenId) throws IOException {
		logger.debug("Mark secondary tokens: '{}' - {}", text, primaryTokenId);
		Reader reader = new StringReader(text);
		// The state is cloned before reset because reset may clear the lexer's own state object,
		// and the nested text must continue from where the previous piece left off.
		LexicalState ls = lexer.getLexicalState().clone();
		lexer.reset(reader);
		lexer.setLexicalState(ls);
		int soffset = 0;
		int textLen = text.length();
		try{
			Symbol ssymbol;
			for(ssymbol = lexer.yylex(); ssymbol != null && soffset < textLen; ssymbol = lexer.yylex()){
				final int soffsetLog = soffset;
				final Symbol ssymbolLog = ssymbol;
				logger.debug("Adding SL Token: '{}'", ()->text.substring(soffsetLog, soffsetLog + ssymbolLog.getLength()));
				// A zero-length secondary symbol stops marking, so the rest of this text part gets
				// no second level token.
				if(ssymbol.getLength() == 0){
					// We are done with this secondary token but it may also be true that there are other
					// secondary tokens too (for example <?></xml> => only '?' will be added, '>' will be ignored since its length is 0,
					// but '</xml>' should be also marked as tag secondary token but right now will be marked all as comment).
					return;
				}
				// Add secondary level token.
				soffset += ssymbol.getLength();
				addToken(ssymbol.getLength(), primaryTokenId, ssymbol.getTokenId(),  lexer.getName(), ON_SECOND_LEVEL);
			}
		}catch (LexerException e) {
			// Mark remaining chars as invalid.
			addToken(textLen - soffset, primaryTokenId, Tokens.INVALID, lexer.getName(), ON_SECOND_LEVEL);
		}
	}

	/**
	 * Gets the state of the given rule.
	 *  
	 * @param lineIndex The line number.
	 * @param ruleNumber The rule number.
	 * @return The state associated with that rule at the given line.
	 */
	private byte getRuleState(int lineIndex, int ruleNumber) {
		FullLexicalState fstate = getFullLexicalState(lineIndex);
		// Line -1 reports rule state 0 for every rule.
		return fstate == null? 0: fstate.getRuleStates()[ruleNumber];
	}

	/**
	 * Sets the state for the given rule.
	 * 
	 * @param lineIndex The line number.
	 * @param ruleNumber The rule number.
	 * @param ruleState The rule state to be set.
	 */
	private void setRuleState(int lineIndex, int ruleNumber, byte ruleState){
		if(lineIndex < flLineInfo.length){
			if(flLineInfo[lineIndex] == null){
				flLineInfo[lineIndex] = createNewLineInfo(false);
			}
			((LexicalLineInfo)flLineInfo[lineIndex]).getRuleStates()[ruleNumber] = ruleState;
		}
	}
	
	@Override
	public String getName() {
		return pLexer.getName();
	}

	/**
	 * Get the secondary lexer state associated with the given line.
	 * 
	 * @param lineIndex The given line number.
	 * @return The state.
	 */
	private LexicalState getSecondaryLexicalState(int lineIndex) {
		FullLexicalState fstate = getFullLexicalState(lineIndex);
		return fstate == null? pLexer.createLexicalState() : fstate.getSecondaryLexicalState();
	}
	
	/**
	 * Saves the secondary lexer state associated with the given line.
	 * 
	 * @param lineIndex The line index that must be mapped to the state.
	 * @param lexicalState The secondary lexer state that must be saved.
	 */
	private void setSecondaryLexicalState(int lineIndex, LexicalState lexicalState){
		if(lineIndex < flLineInfo.length){
			if(flLineInfo[lineIndex] == null){
				flLineInfo[lineIndex] = createNewLineInfo(false);
			}
			((LexicalLineInfo)flLineInfo[lineIndex]).setSecondaryLexicalState(lexicalState);
		}
	}
	
	/**
	 * Computes whether the tokenizing of the next line is required<br>
	 * based on the new and old states of the current line.
	 * 
	 * @param state The new state
	 * @param oldState The old state
	 * @return <code>true</code> if next line must be recalculated.
	 */
	private static boolean computeIsNextLineRequested(FullLexicalState state, FullLexicalState oldState) {
		// Two missing states are considered unchanged; a state appearing or disappearing counts as
		// a change.
		boolean isNextLineRequested = state == null? oldState != null : !state.equals(oldState);
		logger.debug("Next line requested: {}", isNextLineRequested);
		return isNextLineRequested;
	}
	
	/**
	 * Create a new token(s) and assign it to the last token in the list.
	 * 
	 * @param length The token(s) length.
	 * @param id The level 1 token id.
	 * @param sId The level 2 token id.
	 * @param sTokenMarkerName The level 2 regions token marker. <code>null</code> if no second token
	 * level is used.
	 * @param level The flag that instructs the action to be performed on the first token level, second
	 * token level or on both levels.
	 */
	public void addToken(int length, byte id, byte sId, String sTokenMarkerName, byte level) {
		// Zero-length tokens are dropped except the END terminator, so a lexer symbol of length 0
		// never becomes an empty entry in either list.
		if (length == 0 && id != Tokens.END) {
			return;
		}
		// A token tagged for one level only advances that level's offset, so both lists always
		// start at 0 and each covers the whole line independently.
		if (level != ON_SECOND_LEVEL) {
			// Add first level token on the first level list
			addFirstLevelToken(length, id);
		}
		if (level != ON_FIRST_LEVEL) {
			// Add second level token.
			addSecondLevelToken(length, id, sId, sTokenMarkerName);
		}
		
		if (level != ON_SECOND_LEVEL) {
			// Offset in first level only.
			firstLevelOffsetInLine += length;
		}
		
		if (level != ON_FIRST_LEVEL) {
			// Offset in second level only.
			secondLevelOffsetInLine += length;
		}
	}

	/**
	 * Adds the token to the first token level.
	 * 
	 * @param length The token length.
	 * @param id The token id.
	 */
	private void addFirstLevelToken(int length, byte id) {
		// The token lists are singly linked and recycled across lines: a null tail with a non-null
		// head means the list was reset, so the head node is overwritten instead of allocating;
		// later nodes past the tail are reused the same way.
		if (firstLevelFirstToken == null){
			firstLevelFirstToken = new Token(firstLevelOffsetInLine, length, id);
			firstLevelLastToken = firstLevelFirstToken;
		} else if (firstLevelLastToken == null){
			firstLevelLastToken = firstLevelFirstToken;
			firstLevelLastToken.offsetInLine = firstLevelOffsetInLine;
			firstLevelLastToken.length = length;
			firstLevelLastToken.id = id;
		} else if(firstLevelLastToken.next == null){
			firstLevelLastToken.next = new Token(firstLevelOffsetInLine, length, id);
			firstLevelLastToken = firstLevelLastToken.next;
		} else {
			firstLevelLastToken = firstLevelLastToken.next;
			// Reuse an existing token.
			firstLevelLastToken.offsetInLine = firstLevelOffsetInLine;
			firstLevelLastToken.length = length;
			firstLevelLastToken.id = id;
		}
		firstLevelTokens++;
	}

	/**
	 * Adds a token to the second level list.
	 *  
	 * @param length The token length.
	 * @param id The first level token id.
	 * @param sId The token id.
	 * @param sTokenMarkerName The token marker name associated with the given token.
	 */
	private void addSecondLevelToken(int length, byte id, byte sId, String sTokenMarkerName) {
		// Same recycling scheme as the first level list, with the second level id and marker name
		// also overwritten so no stale values survive reuse.
		if(secondLevelFirstToken == null){
			secondLevelFirstToken = new Token(secondLevelOffsetInLine, length, id, sId, sTokenMarkerName);
			secondLevelLastToken = secondLevelFirstToken;
		} else if(secondLevelLastToken == null){
			secondLevelLastToken = secondLevelFirstToken;
			secondLevelLastToken.offsetInLine = secondLevelOffsetInLine;
			secondLevelLastToken.length = length;
			secondLevelLastToken.id = id;
			secondLevelLastToken.sId = sId;
			secondLevelLastToken.sTokenMarkerName = sTokenMarkerName;
		} else if(secondLevelLastToken.next == null){
			secondLevelLastToken.next = new Token(secondLevelOffsetInLine, length, id, sId, sTokenMarkerName);
			secondLevelLastToken = secondLevelLastToken.next;
		} else {
			secondLevelLastToken = secondLevelLastToken.next;
			// Reuse existing token information.
			secondLevelLastToken.offsetInLine = secondLevelOffsetInLine;
			secondLevelLastToken.length = length;
			secondLevelLastToken.id = id;
			secondLevelLastToken.sId = sId;
			secondLevelLastToken.sTokenMarkerName = sTokenMarkerName;
		}
		secondLevelTokens++;
		// If the start/end second level token markers are valid then second level token(s) are present.
		secondLevelActive = secondLevelActive || sTokenMarkerName != null;  
	}
	
	@Override
	public void deleteLines(int index, int lines) {
		if(lines <= 0){
			return;
		}
		// Entries after the deleted block shift down; the tail slots keep their old references,
		// which are beyond the line count.
		int len = index + lines;
		length -= lines;
		System.arraycopy(flLineInfo, len, flLineInfo, index, flLineInfo.length - len);
		if(slLineInfo != null){
			System.arraycopy(slLineInfo, len, slLineInfo, index, slLineInfo.length - len);
		}
	}

	/**
	 * Ensures the cache can hold the given index. 
	 * 
	 * @param index The minimum length of the cache.
	 */
	private synchronized void ensureCapacity(int index) {
		if(flLineInfo == null){
			flLineInfo = new LineInfoTokens[index + 1];
			if(sLexers != null && sLexers.length > 0){
				slLineInfo = new LineInfoTokens[index + 1];
			}
		} else if(flLineInfo.length <= index){
			// The cache grows to 1.5 times the needed size plus one, for example index 10 gives 17
			// slots, to limit copying as lines are added.
			int newCapacity = (int) ((index + 1) * LOAD_FACTOR + 1);
			// Extends the first level cache
			LineInfoTokens[] lineInfoN = new LineInfoTokens[newCapacity]; 
			System.arraycopy(flLineInfo, 0, lineInfoN, 0, flLineInfo.length);
			flLineInfo = lineInfoN;
			// Extends the second level cache, if any
			if(slLineInfo != null){
				lineInfoN = new LineInfoTokens[newCapacity];
				System.arraycopy(slLineInfo, 0, lineInfoN, 0, slLineInfo.length);
				slLineInfo = lineInfoN;
			}
		}
	}

	@Override
	public final synchronized LineInfoTokens getFirstLevelLineTokens(int lineIndex) {
		return flLineInfo[lineIndex];
	}

	@Override
	public int getLineCount() {
		return length;
	}
	
	@Override
	public final synchronized LineInfoTokens getSecondLevelLineTokens(int lineIndex) {
		LineInfoTokens toReturn = (slLineInfo != null && slLineInfo.length > lineIndex) ? slLineInfo[lineIndex] : null;
		// fall back to the first level tokens.
		if(toReturn == null && flLineInfo.length > lineIndex){
			toReturn = flLineInfo[lineIndex];
		}
		return toReturn;
	}

	@Override
	public void insertLines(int index, int numberOfLines) {
		if(numberOfLines <= 0){
			return;
		}
		// Ensure we can cache the given lines.
		length += numberOfLines;
		// Capacity is made for length, one more than the last valid index, before shifting entries
		// up.
		ensureCapacity(length);
		
		int len = index + numberOfLines;
		// Shifting up drops the entries that move past the array end; the inserted lines are then
		// nulled so they are rebuilt lazily with initial states.
		System.arraycopy(flLineInfo, index, flLineInfo, len, flLineInfo.length - len);
		if(slLineInfo != null){
			System.arraycopy(slLineInfo, index, slLineInfo, len, slLineInfo.length - len);
		}
		for(int i = 0; i < numberOfLines; i++){
			flLineInfo[i + index] = null;
			if(slLineInfo != null){
				slLineInfo[i + index] = null;
			}
		}
	}

	@Override
	public boolean isNextLineRequested() {
		return nextLineRequested;
	}

	@Override
	public final synchronized Token markTokens(CharSequence line, int lineIndex) {
		if(lineIndex >= length){
			throw new IllegalArgumentException("Tokenizing invalid line: "+lineIndex);
		}
		resetAndStuff();
		// The old state is cloned before marking because markTokensImpl writes the new primary,
		// secondary and rule states into the same cached line info, which would make the
		// comparison below always equal.
		FullLexicalState oldState = getFullLexicalState(lineIndex);
		if(oldState != null){
			oldState = oldState.clone();
		}
		
		markTokensImpl(line, lineIndex);	
		FullLexicalState state = getFullLexicalState(lineIndex);
		// Once a line has asked for its successor to be recalculated, marking the same line again
		// keeps the request set until it is recomputed for a different line or the flag is
		// cleared.
		if(lastLine != lineIndex || !nextLineRequested){
			nextLineRequested = computeIsNextLineRequested(state, oldState);
		}
		lastLine = lineIndex;
		
		// do one token for nextLine informations
		addToken(0, Tokens.END, NO_TOKEN, null, ON_BOTH_LEVELS);
		return firstLevelFirstToken;
	}
	
	/**
	 * Resets offsets and first tokens.
	 */
	private void resetAndStuff() {
		firstLevelOffsetInLine = 0;
		secondLevelOffsetInLine = 0;
		firstLevelFirstToken = null;
		firstLevelLastToken = null;
		secondLevelFirstToken = null;
		secondLevelLastToken = null;
		firstLevelTokens = 0;
		secondLevelTokens = 0;
		secondLevelActive = false;
	}
	
	@Override
	public final synchronized LineInfoTokens markTokensSync(CharSequence line, int lineIndex) {
		Token token = markTokens(line, lineIndex);
		
		// Cache first level tokens.
		if(flLineInfo[lineIndex] == null){
			flLineInfo[lineIndex] = createNewLineInfo(false);
		}
		flLineInfo[lineIndex].initFromToken(firstLevelTokens, token);
		// Cache second level tokens if they were detected
		if(secondLevelActive){
			// This assumes slLineInfo exists whenever second level tokens were produced, which
			// holds when secondary lexers were supplied.
			if(slLineInfo[lineIndex] == null){
				slLineInfo[lineIndex] = createNewLineInfo(true);
			}
			slLineInfo[lineIndex].initFromToken(secondLevelTokens, secondLevelFirstToken);
		} else if(slLineInfo != null) {
			// Do not remember the second level token(s).
			slLineInfo[lineIndex] = null;
		}
		resetAndStuff();
		return flLineInfo[lineIndex];
	}

	@Override
	public synchronized void resetLineCache() {
		// The cache restarts with one line carrying initial states and only the terminator token.
		flLineInfo = new LineInfoTokens[1];
		flLineInfo[0] = createNewLineInfo(false);
		flLineInfo[0].setLineTokens(new TokenInfo[]{new TokenInfo(0, 0, Tokens.END)});
		length = 1;
		slLineInfo = sLexers != null &&  sLexers.length != 0 ? new LineInfoTokens[1] : null;
	}

	@Override
	public String[] getAllLexerNames() {
		List<String> names = new ArrayList<>();
		names.add(getName());
		if(sLexers != null && sLexers.length > 0){
			for(AbstractLexer lexer : sLexers){
				names.add(lexer.getName());
			}
		}
		return names.toArray(new String[] {});
	} 
 }
