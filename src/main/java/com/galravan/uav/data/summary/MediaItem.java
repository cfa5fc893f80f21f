/*
 * Describes one media file with identity, type, playback and rating details and a time. Equality
 * and hashing use all nine fields, with null fields equal only to null, so changing any field
 * while the item is a hash key or set member leaves it unfindable.
 */
package com.galravan.uav.data.summary;

import com.galravan.flightclient.model.FileType;

public class MediaItem {
    private String uuid;
    private String localName;
    private FileType mediaType;
    /**
     * Wrapper types let these four fields hold null, which differs from 0 in equals, though both
     * hash to 0.
     */
    private Integer duration;
    private Integer fps;
    private Integer rating;
    private Boolean syncOff;
    private Integer thumbIndex;
    /**
     * Primitive, so it defaults to 0 and takes part in equals by value.
     */
    private long timestamp;

    /**
     * Leaves every field null and the timestamp 0 until setters run.
     */
    public MediaItem() {
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null)
            return false;
        // Exact class match, so a subclass instance never equals a MediaItem.
        if (getClass() != o.getClass())
            return false;
        MediaItem other = (MediaItem) o;
        // Each nullable field follows this pattern: both null matches, one null fails, otherwise
        // equals decides.
        if (duration == null) {
            if (other.duration != null)
                return false;
        } else if (!duration.equals(other.duration))
            return false;
        if (fps == null) {
            if (other.fps != null)
                return false;
        } else if (!fps.equals(other.fps))
            return false;
        if (localName == null) {
            if (other.localName != null)
                return false;
        } else if (!localName.equals(other.localName))
            return false;
        // Compared by reference with != rather than equals.
        if (mediaType != other.mediaType)
            return false;
        if (rating == null) {
            if (other.rating != null)
                return false;
        } else if (!rating.equals(other.rating))
            return false;
        if (syncOff == null) {
            if (other.syncOff != null)
                return false;
        } else if (!syncOff.equals(other.syncOff))
            return false;
        if (thumbIndex == null) {
            if (other.thumbIndex != null)
                return false;
        } else if (!thumbIndex.equals(other.thumbIndex))
            return false;
        if (timestamp != other.timestamp)
            return false;
        if (uuid == null) {
            if (other.uuid != null)
                return false;
        } else if (!uuid.equals(other.uuid))
            return false;
        // Reached only when all nine fields matched.
        return true;
    }

    public Integer getDuration() {
        return duration;
    }

    public Integer getFps() {
        return fps;
    }

    public String getLocalName() {
        return localName;
    }

    public FileType getMediaType() {
        return mediaType;
    }

    public Integer getRating() {
        return rating;
    }

    public Boolean getSyncOff() {
        return syncOff;
    }

    public Integer getThumbIndex() {
        return thumbIndex;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getUuid() {
        return uuid;
    }

    @Override
    public int hashCode() {
        // Follows the same fields as equals, so equal items always hash equal; null fields
        // contribute 0.
        final int prime = 31;
        int result = 1;
        result = prime * result + (duration == null ? 0 : duration.hashCode());
        result = prime * result + (fps == null ? 0 : fps.hashCode());
        result = prime * result + (localName == null ? 0 : localName.hashCode());
        result = prime * result + (mediaType == null ? 0 : mediaType.hashCode());
        result = prime * result + (rating == null ? 0 : rating.hashCode());
        result = prime * result + (syncOff == null ? 0 : syncOff.hashCode());
        result = prime * result + (thumbIndex == null ? 0 : thumbIndex.hashCode());
        // Folds the high 32 bits into the low: timestamp 0x100000002 gives 1 XOR 0x100000002,
        // which casts to 3.
        result = prime * result + (int) (timestamp ^ (timestamp >>> 32));
        result = prime * result + (uuid == null ? 0 : uuid.hashCode());
        return result;
    }

    public boolean isSyncOff() {
        // Null counts as false, unlike getSyncOff which returns the null itself.
        return (syncOff != null && syncOff);
    }

    public void setDuration(Integer duration) {
        this.duration = duration;
    }

    public void setFps(Integer fps) {
        this.fps = fps;
    }

    public void setLocalName(String localName) {
        this.localName = localName;
    }

    public void setMediaType(FileType mediaType) {
        this.mediaType = mediaType;
    }

    public void setRating(Integer rating) {
        this.rating = rating;
    }

    public void setSyncOff(Boolean syncOff) {
        this.syncOff = syncOff;
    }

    public void setThumbIndex(Integer thumbIndex) {
        this.thumbIndex = thumbIndex;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
    /**
     * Sets name, type and time only; the other six fields stay null.
     */
    public MediaItem(String name, FileType type, long timestamp) {
        this.localName = name;
        this.mediaType = type;
        this.timestamp = timestamp;
    }
}
