package com.tordavo.photos;

import java.io.IOException;

/**
 * Abstraction over a seekable byte source used by [MotionParser] for motion-photo
 * detection.
 */
public interface RangeReader {
  /** Total byte size of the source. */
  long size();

  /** Reads `length` bytes starting at the given byte offset. */
  byte[] readBytes(long offset, int length) throws IOException;
}
