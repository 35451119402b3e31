/*
 * Dispatches a request to one named servlet, but only when the response is this server's
 * HttpResponse, and otherwise it throws IllegalArgumentException. forward refuses a committed
 * response, resets it, runs the servlet and closes the response. include sets the response's
 * including flag so the servlet's status and header changes are ignored, then restores the
 * previous flag. PathRequestDispatcher wraps an instance and uses its name as the servlet name
 * during a forward.
 */
package com.obvofen.http;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.SingleThreadModel;

/**
 * This class implements the <code>RequestDispatcher</code>
 * interface with forwarding and request including limited
 * to the request and response serialized by this server.
 *
 * @see PathRequestDispatcher
 *
 */

public class NamedRequestDispatcher implements RequestDispatcher {

  protected String name;
  protected Servlet servlet;

  protected NamedRequestDispatcher (String name, Servlet servlet) {
    this.name = name;
    this.servlet = servlet;
  }

  protected String getName () {
    return name;
  }

  public void forward (ServletRequest req, ServletResponse resp)
    throws ServletException, IOException
  {
    if (resp instanceof HttpResponse) {
      HttpResponse httpResp = (HttpResponse)resp;
      if (httpResp.isCommitted()) {
        throw new IllegalStateException("Response already committed.");
      }
      else {
        // reset returns early during an include, so a forward from inside an include keeps the
        // headers already set.
        resp.reset();
      }
      invokeServlet(req, resp);
      // Closing sends the header if it is still unsent, logs the transfer and closes the streams.
      // Any later close does nothing.
      httpResp.close();
    }
    else {
      throw new IllegalArgumentException();
    }
  }


  public void include (ServletRequest req, ServletResponse resp)
    throws ServletException, IOException
  {
    if (resp instanceof HttpResponse) {
      HttpResponse httpResp = (HttpResponse)resp;

      // Includes may be nested, so restore the previous state afterwards.
      boolean savedIncluding = httpResp.isIncluding();

      httpResp.setIncluding(true);
      try {
        invokeServlet(req, resp);
      }
      finally {
        // Restoring in finally keeps nested includes correct even when the servlet throws.
        httpResp.setIncluding(savedIncluding);
      }
    }
    else {
      throw new IllegalArgumentException();
    }
  }


  protected void invokeServlet (ServletRequest req, ServletResponse resp)
    throws ServletException, IOException
  {
    if (servlet instanceof SingleThreadModel) {
      // Locking on the servlet instance lets only one thread at a time run a SingleThreadModel
      // servlet.
      synchronized (servlet) {
        servlet.service(req, resp);
      }
    }
    else {
      servlet.service(req, resp);
    }
  }
}
