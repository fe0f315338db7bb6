package com.tordavo.photos;

/**
 * Immutable result of parsing a photo for an embedded MP4 motion section.
 *
 * <p>Returned by [MotionParser] detection functions and cached by [MotionCache].
 * When {@link #isMotion} is false the other fields are unused.
 */
public final class MotionInfo {
  /** Shared value for photos that contain no embedded motion section. */
  public static final MotionInfo NOT_MOTION = new MotionInfo(false, 0, 0, 0, null);

  /** True when an embedded MP4 was detected; false for ordinary static photos. */
  public final boolean isMotion;
  /**
   * Byte offset within the containing photo file at which the MP4 video begins.
   * Only meaningful when {@link #isMotion} is true.
   */
  public final long startOffset;
  /**
   * Length in bytes of the MP4 video within the containing photo file.
   * Only meaningful when {@link #isMotion} is true.
   */
  public final long length;
  /** Total file length; 0 for NOT_MOTION. */
  public final long fileLength;
  /** Detection source tag, such as `cache`; null for NOT_MOTION. */
  public final String source;

  /**
   * Nothing is validated here; openMotionStream trusts startOffset as given.
   */
  public MotionInfo(boolean isMotion, long startOffset, long length, long fileLength, String source) {
    this.isMotion = isMotion;
    this.startOffset = startOffset;
    this.length = length;
    this.fileLength = fileLength;
    this.source = source;
  }

  /** Human-readable summary for debug logs. */
  @Override
  public final String toString() {
    // Non-motion values print without their fields, since those fields are unused.
    if (!isMotion) return "not motion";
    return "motion "
        + source
        + " start="
        + startOffset
        + " len="
        + length
        + " fileLen="
        + fileLength;
  }
}
