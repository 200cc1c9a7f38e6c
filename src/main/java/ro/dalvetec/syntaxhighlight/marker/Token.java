package ro.dalvetec.syntaxhighlight.marker;

/**
 * Token of a line, linked to the next token of the same line.
 */
public class Token extends TokenInfo {
    /**
     * The next token, <code>null</code> for the last one.
     */
    public Token next;

    /**
     * next starts null, so a new token ends its list until it is linked.
     */
    public Token(int offset, int len, byte id) {
        super(offset, len, id);
    }

    public Token(int offset, int len, byte id, byte sId, String sTokenMarkerName) {
        super(offset, len, id, sId, sTokenMarkerName);
    }
}
