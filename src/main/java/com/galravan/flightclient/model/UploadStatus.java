/*
 * Upload state holder: a status string, image and video quota counts and a flag saying whether a
 * summary may be uploaded.
 */
package com.galravan.flightclient.model;

public class UploadStatus {
  private int imageQuota;
  private String uploadStatus;
  private int videoQuota;
  /**
   * The getter is named isCanUploadSummary, which follows the JavaBeans boolean pattern, so
   * bean-based mappers see the property as canUploadSummary.
   */
  private boolean canUploadSummary;

  public int getImageQuota() {
    return imageQuota;
  }

  public String getUploadStatus() {
    return uploadStatus;
  }

  public int getVideoQuota() {
    return videoQuota;
  }

  public boolean isCanUploadSummary() {
    return canUploadSummary;
  }

  public void setCanUploadSummary(boolean canUploadSummary) {
    this.canUploadSummary = canUploadSummary;
  }

  public void setImageQuota(int imageQuota) {
    this.imageQuota = imageQuota;
  }

  public void setUploadStatus(String uploadStatus) {
    this.uploadStatus = uploadStatus;
  }

  public void setVideoQuota(int videoQuota) {
    this.videoQuota = videoQuota;
  }
}
