package com.obvofen.http;

/**
 * A failure that answers the client with its own status code and reason phrase.
 */
public class HttpException extends Exception {

  private int statusCode;
  private String reasonPhrase;

  public HttpException (int statusCode, String reasonPhrase) {
    super(statusCode + " " + reasonPhrase);
    this.statusCode = statusCode;
    this.reasonPhrase = reasonPhrase;
  }

  public int getStatusCode () {
    return statusCode;
  }

  public String getReasonPhrase () {
    return reasonPhrase;
  }
}
