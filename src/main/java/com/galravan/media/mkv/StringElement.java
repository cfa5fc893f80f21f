/*
 * Element whose payload bytes, filled into data by the superclass's readData, are decoded as
 * US-ASCII into value; value is null until readData runs.
 */
package com.galravan.media.mkv;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class StringElement extends Element {
	private String value;

	public StringElement(String name, String path, InputStream fis, Offset pos) {
		super(name, path, fis, pos);
	}

	public String getValue() {
		return value;
	}

	@Override
	public void readData(InputStream fis) {
		super.readData(fis);
		value = new String(data, StandardCharsets.US_ASCII);
	}

	@Override
	public String toString() {
		return getName() + ": " + value;
	}
}
