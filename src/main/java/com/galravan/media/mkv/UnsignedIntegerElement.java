/*
 * Element whose payload, once the superclass's readData has filled data, is turned into a long by
 * the inherited asBitValue; value is 0 until readData runs.
 */
package com.galravan.media.mkv;

import java.io.InputStream;

public class UnsignedIntegerElement extends Element {
	long value;

	public UnsignedIntegerElement(String name, String path, InputStream fis, Offset pos) {
		super(name, path, fis, pos);
	}

	public long getValue() {
		return value;
	}

	@Override
	public void readData(InputStream fis) {
		super.readData(fis);
		value = asBitValue();
	}

	@Override
	public String toString() {
		return getName() + ": " + value;
	}
}
