package ro.dalvetec.syntaxhighlight.marker;

import com.valtevik.tokenmarker.LexicalState;

/**
 * Splits the lines of a document into tokens and caches them with the lexical state each line
 * ends in.
 */
public interface TokenMarker {

    /**
     * @return The name of the primary lexer.
     */
    String getName();

    /**
     * @return The names of the primary lexer and of the secondary lexers.
     */
    String[] getAllLexerNames();

    /**
     * @param lineIndex The line.
     * @return A copy of the primary lexical state the line ends in.
     */
    LexicalState getPrimaryLexicalState(int lineIndex);

    /**
     * @param lineIndex The line.
     * @param lexicalState The primary lexical state the line ends in.
     */
    void setPrimaryLexicalState(int lineIndex, LexicalState lexicalState);

    /**
     * Marks the tokens of a line.
     *
     * @param line The line text.
     * @param lineIndex The line index.
     * @return The first token of the line.
     */
    Token markTokens(CharSequence line, int lineIndex);

    /**
     * Marks the tokens of a line and caches them.
     *
     * @param line The line text.
     * @param lineIndex The line index.
     * @return The cached first level tokens of the line.
     */
    LineInfoTokens markTokensSync(CharSequence line, int lineIndex);

    /**
     * @return <code>true</code> if the state the last marked line ends in has changed, so the next
     * line must be marked again.
     */
    boolean isNextLineRequested();

    /**
     * @param lineIndex The line.
     * @return The cached first level tokens of the line.
     */
    LineInfoTokens getFirstLevelLineTokens(int lineIndex);

    /**
     * @param lineIndex The line.
     * @return The cached second level tokens of the line, or its first level tokens when it has
     * none.
     */
    LineInfoTokens getSecondLevelLineTokens(int lineIndex);

    /**
     * @return The number of lines.
     */
    int getLineCount();

    /**
     * @param index The index of the first inserted line.
     * @param numberOfLines The number of lines inserted.
     */
    void insertLines(int index, int numberOfLines);

    /**
     * @param index The index of the first deleted line.
     * @param lines The number of lines deleted.
     */
    void deleteLines(int index, int lines);

    /**
     * Drops the cache, leaving one empty line.
     */
    void resetLineCache();
}
