/*
 * Lazily reads tab-separated lines from a file as ExportItem records, dropping the first skip
 * valid ones. hasNext and next both call fetchNext, which buffers at most one record in
 * nextRecord, so repeated hasNext calls consume nothing; once input is exhausted, next returns
 * null.
 */
package com.tordavo.photos;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

public final class RecordIterator implements Iterator {
	public final FileRef source;
	public final int skip;
	public BufferedReader reader;
	public int count;
	public ExportItem nextRecord;
	public boolean finished;

	public RecordIterator(FileRef source, int skip) {
		this.source = source;
		this.skip = skip;
		this.count = 0;
	}

	/** Reads tab-separated lines until the next valid record after the first {@code skip} ones. */
	public void fetchNext() {
		if (nextRecord != null || finished) return;
		try {
			if (reader == null)
				reader = new BufferedReader(new InputStreamReader(new FileInputStream((File) source.value), StandardCharsets.UTF_8), 16384);
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.isEmpty()) continue;
				// The -1 limit keeps trailing empty fields, so a line ending in tabs can still
				// reach six fields.
				String[] fields = line.split("\t", -1);
				ExportItem record = null;
				if (fields.length >= 6) try { record = new ExportItem(fields[0], Long.parseLong(fields[1]), Long.parseLong(fields[2]), fields[3], fields[4], fields[5]); } catch (NumberFormatException ignored) {}
				if (record == null) continue;
				// Only parseable records count toward skip; with skip 2 the third valid record is
				// the first returned.
				if (count++ < skip) continue;
				nextRecord = record;
				return;
			}
			// finished makes later calls return at once without touching the closed reader.
			finished = true;
			reader.close();
		} catch (IOException e) {
			finished = true;
			try { if (reader != null) reader.close(); } catch (IOException ignored) { }
			throw new RuntimeException(e);
		}
	}

	@Override public Object next() {
		fetchNext();
		ExportItem record = nextRecord;
		nextRecord = null;
		return record;
	}

	@Override public boolean hasNext() {
		fetchNext();
		return nextRecord != null;
	}
}
