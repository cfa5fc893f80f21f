/*
 * Element whose payload bytes, filled into data by the superclass's readData, are decoded as UTF-8
 * into value; malformed bytes become replacement characters rather than an error.
 */
package com.galravan.media.mkv;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class Utf8Element extends Element {
	private String value;

	public Utf8Element(String name, String path, InputStream fis, Offset pos) {
		super(name, path, fis, pos);
	}

	public String getValue() {
		return value;
	}

	@Override
	public void readData(InputStream fis) {
		super.readData(fis);
		value = new String(data, StandardCharsets.UTF_8);
	}

	@Override
	public String toString() {
		return getName() + ": " + value;
	}
}
