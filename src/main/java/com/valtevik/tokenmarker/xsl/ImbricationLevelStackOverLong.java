package com.valtevik.tokenmarker.xsl;

import com.valtevik.tokenmarker.LexicalStateOverLong;

/**
 * The nesting of the regions where text value templates are expanded or not, packed in a long so
 * that the copy kept for each line is cheap.
 * <p>
 * The stack holds up to {@value #MAX_LEVELS} levels of {@value #LEVEL_BITS} bits each, the first
 * one in the lowest bits: the enabled flag and the depth, the number of elements open inside the
 * element that started the level (up to {@value #MAX_DEPTH}). The four highest bits hold the
 * number of levels.
 */
public class ImbricationLevelStackOverLong extends LexicalStateOverLong {

  /**
   * The number of bits of a level.
   */
  private static final int LEVEL_BITS = 10;
  /**
   * The greatest number of levels.
   */
  private static final int MAX_LEVELS = 6;
  /**
   * The greatest depth of a level.
   */
  private static final int MAX_DEPTH = (1 << (LEVEL_BITS - 1)) - 1;
  /**
   * The enabled flag of a level.
   */
  private static final long ENABLED_BIT = 1L << (LEVEL_BITS - 1);
  /**
   * The position of the number of levels.
   */
  private static final int LEN_SHIFT = 60;

  /**
   * Constructor.
   * 
   * @param bits The packed stack, <code>0L</code> for the empty stack.
   */
  public ImbricationLevelStackOverLong(long bits) {
    this.bits = bits;
  }

  /**
   * @return The number of levels.
   */
  public int getStackLen() {
    // Unsigned shift, so the count is read as 0 to 6 even though the top bit of the long is part
    // of it.
    return (int) (bits >>> LEN_SHIFT);
  }

  /**
   * @return <code>true</code> while the stack holds a level.
   */
  public boolean isActive() {
    return getStackLen() > 0;
  }

  /**
   * @return <code>true</code> if text value templates are expanded in the top level.
   */
  public boolean isEnabled() {
    return (getTop() & ENABLED_BIT) != 0;
  }

  /**
   * Pushes a level for the element that carries the expand-text attribute.
   * 
   * @param enabled <code>true</code> if text value templates are expanded in the level.
   */
  public void addNewImbricationLevel(boolean enabled) {
    int len = getStackLen();
    if (len < MAX_LEVELS) {
      // The mask keeps the levels below len and clears the old count. Example: from the empty
      // stack, pushing enabled gives 1 << 60 | 512; pushing disabled then gives 2 << 60 with the
      // low 10 bits kept. A seventh push is ignored.
      bits = ((long) (len + 1) << LEN_SHIFT) | (bits & levelsMask(len)) | ((enabled ? ENABLED_BIT : 0L) << (len * LEVEL_BITS));
    }
  }

  /**
   * One more element is open inside the top level.
   */
  public void increaseImbricationLevel() {
    // The depth stops at 511, so the addition below never carries into the enabled flag.
    if (isActive() && (getTop() & MAX_DEPTH) < MAX_DEPTH) {
      // Adds 1 to the lowest bit of the top level: with two levels that is 1 << 10.
      bits += 1L << ((getStackLen() - 1) * LEVEL_BITS);
    }
  }

  /**
   * One element is closed: the depth of the top level is lowered, or the level is popped when its
   * own element is closed.
   */
  public void decreaseImbricationLevel() {
    int len = getStackLen();
    // On the empty stack the top is 0 and len is 0, so neither branch changes anything.
    if ((getTop() & MAX_DEPTH) > 0) {
      bits -= 1L << ((len - 1) * LEVEL_BITS);
    } else if (len > 0) {
      // Popping keeps the lower levels and clears the bits of the popped one through the mask.
      bits = ((long) (len - 1) << LEN_SHIFT) | (bits & levelsMask(len - 1));
    }
  }

  /**
   * @return The top level, 0 for the empty stack.
   */
  private long getTop() {
    int len = getStackLen();
    // With two levels the top is bits 10 to 19: shift by 10, then keep 10 bits.
    return len == 0 ? 0 : (bits >>> ((len - 1) * LEVEL_BITS)) & ((1L << LEVEL_BITS) - 1);
  }

  /**
   * @param levels A number of levels.
   * @return The mask of the bits of that many levels.
   */
  private static long levelsMask(int levels) {
    // 0 levels give 0; 6 levels give the 60 bits below the count.
    return (1L << (levels * LEVEL_BITS)) - 1;
  }
}
