/*
 * Holds one immutable reference; RecordIterator keeps a File in it.
 */
package com.tordavo.photos;

public final class FileRef {
	public final Object value;

	public FileRef(Object value) {
		this.value = value;
	}
}
