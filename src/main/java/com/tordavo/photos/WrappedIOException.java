package com.tordavo.photos;

import java.io.IOException;

/** Wraps an exception as an IOException, keeping its message (or its string form when it has none). */
public final class WrappedIOException extends IOException {
	public WrappedIOException(Exception cause) {
		// A null cause throws NullPointerException here.
		super(cause.getMessage() == null ? cause.toString() : cause.getMessage(), cause);
	}
}
