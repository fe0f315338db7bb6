/*
 * An empty final checked exception with no message, cause or fields.
 */
package com.tordavo.photos;

/**
 * Extending Exception makes callers catch or declare it.
 */
public final class ExportCancelledException extends Exception {}
