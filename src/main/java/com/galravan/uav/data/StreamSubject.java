/*
 * Names the part of the stream that a StreamException refers to.
 */
package com.galravan.uav.data;

public enum StreamSubject {

	HEADER, FLAGS, PACKET;
}
