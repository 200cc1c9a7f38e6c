package ro.dalvetec.syntaxhighlight.marker;

/**
 * The tokens cached for one line.
 */
public interface LineInfoTokens extends Cloneable {

    /**
     * @return The number of tokens.
     */
    int getSize();

    /**
     * Fills a token record with the token at the given position.
     *
     * @param position The token position in the line.
     * @param toFill The record to fill, or <code>null</code> for a new one.
     * @return The filled record.
     */
    TokenInfo getTokenInfo(int position, TokenInfo toFill);

    /**
     * Replaces the tokens with a copy of the given ones.
     *
     * @param lineTokens The tokens.
     */
    void setLineTokens(TokenInfo[] lineTokens);

    /**
     * Replaces the tokens with a copy of a linked list of tokens.
     *
     * @param tokensCount The number of tokens to copy.
     * @param first The first token of the list.
     */
    void initFromToken(int tokensCount, Token first);

    /**
     * @return A copy that can be changed independently.
     */
    LineInfoTokens clone();
}
