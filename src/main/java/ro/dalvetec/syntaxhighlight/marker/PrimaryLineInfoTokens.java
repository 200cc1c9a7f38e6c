package ro.dalvetec.syntaxhighlight.marker;

/**
 * The first level tokens of a line: offset, length and id of each token.
 */
public class PrimaryLineInfoTokens implements LineInfoTokens {
    /**
     * Empty arrays, not null, so getSize is 0 before any fill and clone needs no null check.
     */
    private int[] offsets = new int[0];
    private int[] lengths = new int[0];
    private byte[] ids = new byte[0];

    @Override
    public int getSize() {
        // allocate gives all the arrays the same length, so the ids array gives the count.
        return ids.length;
    }

    /**
     * The second level id and lexer name of the record are cleared, so a record filled before
     * by a second level line holds no stale values.
     */
    @Override
    public TokenInfo getTokenInfo(int position, TokenInfo toFill) {
        TokenInfo ti = toFill == null ? new TokenInfo() : toFill;
        // A position outside 0 to getSize() - 1 throws ArrayIndexOutOfBoundsException.
        ti.offsetInLine = offsets[position];
        ti.length = lengths[position];
        ti.id = ids[position];
        ti.sId = Tokens.USE_FIRST_LEVEL_COLOR;
        ti.sTokenMarkerName = null;
        return ti;
    }

    @Override
    public void setLineTokens(TokenInfo[] lineTokens) {
        // Going through allocate and set lets a subclass resize and fill its own arrays too.
        allocate(lineTokens.length);
        for (int i = 0; i < lineTokens.length; i++) {
            set(i, lineTokens[i]);
        }
    }

    @Override
    public void initFromToken(int tokensCount, Token first) {
        allocate(tokensCount);
        Token token = first;
        // The list must hold at least tokensCount tokens, or a null token throws
        // NullPointerException.
        for (int i = 0; i < tokensCount; i++) {
            set(i, token);
            token = token.next;
        }
    }

    /**
     * Makes room for the given number of tokens, dropping the old ones.
     */
    protected void allocate(int count) {
        offsets = new int[count];
        lengths = new int[count];
        ids = new byte[count];
    }

    /**
     * Stores a token at the given position.
     */
    protected void set(int position, TokenInfo ti) {
        offsets[position] = ti.offsetInLine;
        lengths[position] = ti.length;
        ids[position] = ti.id;
    }

    @Override
    public PrimaryLineInfoTokens clone() {
        try {
            PrimaryLineInfoTokens clone = (PrimaryLineInfoTokens) super.clone();
            // The arrays are copied, so changing the copy leaves the cached tokens as they are.
            clone.offsets = offsets.clone();
            clone.lengths = lengths.clone();
            clone.ids = ids.clone();
            return clone;
        } catch (CloneNotSupportedException e) {
            // Will not happen, line tokens are Cloneable.
            throw new IllegalStateException(e);
        }
    }
}
