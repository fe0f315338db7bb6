package com.tordavo.photos;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Wraps an [OutputStream], converting plain [IOException] into [WrappedIOException].
 * The methods declare no checked exceptions, so the exception is rethrown unchecked.
 */
public final class UriOutputStream extends FilterOutputStream {
  public UriOutputStream(OutputStream out) {
    super(out);
  }

  /**
   * Exceptions that are already WrappedIOException pass through unwrapped, so they are never
   * double-wrapped.
   */
  @Override
  public final void write(int output) {
    try {
      out.write(output);
    } catch (IOException ex) {
      if (!(ex instanceof WrappedIOException)) {
        ex = new WrappedIOException(ex);
      }
      throw sneakyThrow(ex);
    }
  }

  /**
   * Delegates the whole array at once; FilterOutputStream's default would call write(int) once per
   * byte.
   */
  @Override
  public final void write(byte[] buffer, int offset, int count) {
    try {
      out.write(buffer, offset, count);
    } catch (IOException ex) {
      if (!(ex instanceof WrappedIOException)) {
        ex = new WrappedIOException(ex);
      }
      throw sneakyThrow(ex);
    }
  }

  @Override
  public final void close() {
    try {
      out.close();
    } catch (IOException ex) {
      if (!(ex instanceof WrappedIOException)) {
        ex = new WrappedIOException(ex);
      }
      throw sneakyThrow(ex);
    }
  }

  @Override
  public final void flush() {
    try {
      out.flush();
    } catch (IOException ex) {
      if (!(ex instanceof WrappedIOException)) {
        ex = new WrappedIOException(ex);
      }
      throw sneakyThrow(ex);
    }
  }

  /** Throws a checked exception without declaring it. */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast is erased at runtime, so the original exception is thrown unchanged. The
    // RuntimeException return type lets callers write `throw sneakyThrow(ex)`.
    throw (T) thrown;
  }
}
