package com.obvofen.http;

/**
 * Status codes that the server answers with itself.
 */
public interface HttpStatusCodes {
  public static final int SC_BAD_REQUEST = 400;
  public static final int SC_INTERNAL_SERVER_ERROR = 500;
}
