/*
 * Byte codes for token kinds, such as the id values a TokenInfo carries. The constructor always
 * throws, so neither this class nor any subclass can be created; the values are read only through
 * the constants.
 */
package ro.dalvetec.syntaxhighlight.marker;

public abstract class Tokens {
    public static final byte USE_FIRST_LEVEL_COLOR = -1;
    public static final byte TEXT = 0;
    public static final byte COMMENT1 = 1;
    public static final byte COMMENT2 = 2;
    public static final byte INVALID = 10;
    public static final byte COMMENT3 = 11;
    public static final byte CURLY_BRACKET = 18;
    public static final byte SQUARE_BRACKET = 23;
    public static final byte END = 127;

    protected Tokens() {
        throw new UnsupportedOperationException("Instantiation of this utility class is not allowed!");
    }

    // Final and empty so that subclasses cannot define a finalizer.
    @Override
    @Deprecated(since = "27.0")
    protected final void finalize() {
    }
}
