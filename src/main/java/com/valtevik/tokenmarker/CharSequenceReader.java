package com.valtevik.tokenmarker;

import java.io.Reader;

/**
 * Reader over any character sequence.
 */
class CharSequenceReader extends Reader {

  /**
   * The characters to read.
   */
  private final CharSequence text;
  /**
   * The index of the next character to read.
   */
  private int position;

  /**
   * Constructor.
   *
   * @param text The characters to read.
   */
  CharSequenceReader(CharSequence text) {
    this.text = text;
  }

  @Override
  public int read(char[] buffer, int offset, int length) {
    int count = Math.min(length, text.length() - position);
    // At the end of the text count is 0 or less; a request for 0 characters still returns 0, as
    // Reader requires, and only a real read reports -1.
    if (count <= 0) {
      return length == 0 ? 0 : -1;
    }
    for (int i = 0; i < count; i++) {
      buffer[offset + i] = text.charAt(position + i);
    }
    position += count;
    return count;
  }

  @Override
  public void close() {
    // Nothing to release.
  }
}
