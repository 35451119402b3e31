/*
 * Holds the reason phrases that the server sends beside its own error status codes.
 */
package com.obvofen.http;

/**
 * Reason phrases for HttpStatusCodes.
 */
public interface HttpReasonPhrases {
  public static final String RP_BAD_REQUEST = "Bad Request";
  public static final String RP_NOT_FOUND = "Not Found";
  public static final String RP_INTERNAL_SERVER_ERROR = "Internal Server Error";
}
