/*
 * Mutable int counter, starting at zero, that callers share and advance by reference.
 */
package com.galravan.media.mkv;

public class Offset {
	private int offset = 0;

	public int get() {
		return offset;
	}

	public void inc() {
		offset++;
	}

	public void reset() {
		offset = 0;
	}

	public void inc(int i) {
		offset += i;
	}
}
