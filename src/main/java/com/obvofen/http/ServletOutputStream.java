package com.obvofen.http;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The servlet's byte stream for the response body, written through to an OutputStream.
 */
public class ServletOutputStream extends javax.servlet.ServletOutputStream {

  private OutputStream os;

  public ServletOutputStream (OutputStream os) {
    this.os = os;
  }

  public void write (int b) throws IOException {
    os.write(b);
  }

  public void write (byte[] b, int off, int len) throws IOException {
    os.write(b, off, len);
  }

  public void flush () throws IOException {
    os.flush();
  }

  public void close () throws IOException {
    os.close();
  }
}
