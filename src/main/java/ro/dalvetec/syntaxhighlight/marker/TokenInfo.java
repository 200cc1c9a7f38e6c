/*
 * Holds one token of a line as mutable public fields: where it starts, how long it is, its primary
 * id and, optionally, a secondary id paired with a secondary marker name. Equality compares all
 * five fields. The hash is built from those same fields, so equal tokens hash alike. copyFrom
 * overwrites an existing instance in place.
 */
package ro.dalvetec.syntaxhighlight.marker;

public class TokenInfo {
    public int offsetInLine;
    public int length;
    public byte id;
    public byte sId;
    public String sTokenMarkerName;
    private static final int HASH_CODE_ID_OFFSET = 10000;
    private static final int HASH_CODE_SECONDARY_ID_OFFSET = 1000;
    private static final int HASH_CODE_OFFSET_IN_LINE_OFFSET = 100;

    public TokenInfo() {
    }

    /**
     * Leaves sId at 0 and sTokenMarkerName null, so toString prints no secondary part.
     */
    public TokenInfo(int offset, int len, byte id) {
        this.offsetInLine = offset;
        this.length = len;
        this.id = id;
    }

    public TokenInfo(int offset, int len, byte id, byte sId, String sTokenMarkerName) {
        this.offsetInLine = offset;
        this.length = len;
        this.id = id;
        this.sId = sId;
        this.sTokenMarkerName = sTokenMarkerName;
    }

    /**
     * Copies all five fields, sharing the same marker name reference.
     */
    public void copyFrom(TokenInfo ti) {
        this.offsetInLine = ti.offsetInLine;
        this.length = ti.length;
        this.id = ti.id;
        this.sId = ti.sId;
        this.sTokenMarkerName = ti.sTokenMarkerName;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof TokenInfo)) {
            return false;
        } else {
            TokenInfo ti = (TokenInfo)obj;
            // Names match when both are null, or both are non-null and equal by String.equals; a
            // null never matches a non-null name.
            return this.id == ti.id && this.length == ti.length && this.offsetInLine == ti.offsetInLine && this.sId == ti.sId && (this.sTokenMarkerName == null && ti.sTokenMarkerName == null || this.sTokenMarkerName != null && ti.sTokenMarkerName != null && this.sTokenMarkerName.equals(ti.sTokenMarkerName));
        }
    }

    @Override
    public int hashCode() {
        int hashCode = 0;
        if (this.sTokenMarkerName != null) {
            hashCode += this.sTokenMarkerName.hashCode();
        }

        // Example with a null name, id 1, sId 0, length 5 and offsetInLine 3: 10000 + 0 + (5 +
        // 100) + 3 gives 10108.
        hashCode += this.id * HASH_CODE_ID_OFFSET;
        hashCode += this.sId * HASH_CODE_SECONDARY_ID_OFFSET;
        hashCode += this.length + HASH_CODE_OFFSET_IN_LINE_OFFSET;
        hashCode += this.offsetInLine;
        return hashCode;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(25);
        sb.append("[id=").append(this.id).append(", offset= ").append(this.offsetInLine).append(", length= ").append(this.length);
        if (this.sTokenMarkerName != null) {
            // The secondary part is printed only when a marker name is set.
            sb.append(", ").append(this.sTokenMarkerName).append(": ").append(this.sId);
        }

        sb.append(']');
        return sb.toString();
    }
}
