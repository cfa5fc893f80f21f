/*
 * String holder for an upload reply: a bucket, a file key and a path, plus a session key, secret
 * and token. Each field starts null and is filled through its own setter; no field depends on
 * another.
 */
package com.galravan.flightclient.model;

public class UploadResponse {
  private String bucket;
  private String fileKey;
  private String path;
  private String sessionKey;
  private String sessionSecret;
  private String sessionToken;

  public String getBucket() {
    return bucket;
  }

  public String getFileKey() {
    return fileKey;
  }

  public String getPath() {
    return path;
  }

  public String getSessionKey() {
    return sessionKey;
  }

  public String getSessionSecret() {
    return sessionSecret;
  }

  public String getSessionToken() {
    return sessionToken;
  }

  public void setBucket(String bucket) {
    this.bucket = bucket;
  }

  public void setFileKey(String fileKey) {
    this.fileKey = fileKey;
  }

  public void setPath(String path) {
    this.path = path;
  }

  public void setSessionKey(String sessionKey) {
    this.sessionKey = sessionKey;
  }

  public void setSessionSecret(String sessionSecret) {
    this.sessionSecret = sessionSecret;
  }

  public void setSessionToken(String sessionToken) {
    this.sessionToken = sessionToken;
  }
}
