/*
 * A checked exception carrying a message and the StreamSubject it is about.
 */
package com.galravan.uav.data;

public class StreamException extends Exception {
	
	private StreamSubject subject;
	
	public StreamException(StreamSubject subject, String message) {
		super(message);
		this.subject = subject;
	}

}
