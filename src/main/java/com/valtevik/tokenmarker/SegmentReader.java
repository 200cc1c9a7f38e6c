package com.valtevik.tokenmarker;

import javax.swing.text.Segment;

/**
 * Reader over the characters of a text segment.
 */
class SegmentReader extends CharSequenceReader {

  /**
   * Constructor.
   *
   * @param segment The segment to read.
   */
  SegmentReader(Segment segment) {
    // Segment is a CharSequence, so the base reader serves it as it is.
    super(segment);
  }
}
