/*
 * Declares an empty final class with no fields or methods, so it cannot be subclassed.
 */
package com.galravan.flightcenter;

public final class EmptyHolderTwo {
}
