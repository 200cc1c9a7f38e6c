package ro.dalvetec.syntaxhighlight.marker;

/**
 * The second level tokens of a line: besides the first level data, the second level id and the
 * name of the lexer that marked each token.
 */
public class SecondaryLineInfoTokens extends PrimaryLineInfoTokens {
    private byte[] sIds = new byte[0];
    private String[] names = new String[0];

    @Override
    public TokenInfo getTokenInfo(int position, TokenInfo toFill) {
        // The base sets the second level fields to their first level values; they are overwritten
        // here.
        TokenInfo ti = super.getTokenInfo(position, toFill);
        ti.sId = sIds[position];
        ti.sTokenMarkerName = names[position];
        return ti;
    }

    @Override
    protected void allocate(int count) {
        super.allocate(count);
        sIds = new byte[count];
        names = new String[count];
    }

    @Override
    protected void set(int position, TokenInfo ti) {
        super.set(position, ti);
        sIds[position] = ti.sId;
        names[position] = ti.sTokenMarkerName;
    }

    @Override
    public SecondaryLineInfoTokens clone() {
        // super.clone already copied the base arrays, and Object.clone keeps the runtime class, so
        // the cast holds. The names array copy shares the immutable strings.
        SecondaryLineInfoTokens clone = (SecondaryLineInfoTokens) super.clone();
        clone.sIds = sIds.clone();
        clone.names = names.clone();
        return clone;
    }
}
