/*
 * Collection of FileItems that can be read by position or by id, and that reports its count.
 */
package com.galravan.flightcenter;

public interface FileList
{
    FileItem getFromId(String id);

    FileItem getItem(final int i);

    int getSize();

}
