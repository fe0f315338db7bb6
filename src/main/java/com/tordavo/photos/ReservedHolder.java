/*
 * Declares an empty abstract class with no members to use.
 */
package com.tordavo.photos;

public abstract class ReservedHolder {}
