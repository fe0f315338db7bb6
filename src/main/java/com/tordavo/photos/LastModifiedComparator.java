/*
 * Orders File objects by modification time, oldest first; other element types fail the cast.
 */
package com.tordavo.photos;

import java.io.File;
import java.util.Comparator;

public final class LastModifiedComparator implements Comparator {
	@Override public int compare(Object left, Object right) {
		File file = (File) left;
		File file2 = (File) right;
		return Long.compare(file.lastModified(), file2.lastModified());
	}
}
