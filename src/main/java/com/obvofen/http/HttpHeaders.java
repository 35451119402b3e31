package com.obvofen.http;

/**
 * Names of the request headers that the server reads itself.
 */
public interface HttpHeaders {
  public static final String ACCEPT_LANGUAGE = "Accept-Language";
  public static final String CONTENT_LENGTH = "Content-Length";
  public static final String CONTENT_TYPE = "Content-Type";
  public static final String COOKIE = "Cookie";
  public static final String HOST = "Host";
}
